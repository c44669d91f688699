/*
 * Holds search parameters: an identifier string and an includeRemoved flag, false by default.
 */
package ir.calvedor.car.data

data class EventSearchRequest(
    val organizationIdEncrypted: String,
    val includeRemoved: Boolean = false
)
