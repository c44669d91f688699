/*
 * Holds one logged port command with its result stage and timestamp.
 */
package ir.calvedor.car

data class CommandLog(
    val id: Long,
    val portName: String,
    val state: CommandResultKind,
    val timestamp: Long,
    val detail: String? = null,
)
