/*
 * Describes one API call, with statusCode null and failure set when it failed.
 */
package ir.calvedor.car.data

data class ApiRequestDiagnostic(
    val method: String,
    val path: String,
    val statusCode: Int?,
    val durationMillis: Long,
    val timestamp: Long,
    val failure: String? = null,
)
