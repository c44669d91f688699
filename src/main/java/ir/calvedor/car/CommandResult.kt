/*
 * Carries a port command's id, reached stage and optional detail text.
 */
package ir.calvedor.car

data class CommandResult(
    val id: Long,
    val kind: CommandResultKind,
    val portName: String,
    val detail: String? = null,
)
