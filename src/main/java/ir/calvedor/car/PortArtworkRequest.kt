/*
 * Carries a user's port ids, connection state and a revision number.
 */
package ir.calvedor.car

internal data class PortArtworkRequest(
    val username: String,
    val portIds: List<String>,
    val connected: Boolean,
    val revision: Int
)
