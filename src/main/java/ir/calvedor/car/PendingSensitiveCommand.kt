/*
 * Pairs a port with a sensitive command kind and an optional percent.
 */
package ir.calvedor.car

import ir.calvedor.car.data.Port

data class PendingSensitiveCommand(
    val port: Port,
    val kind: SensitiveCommandKind,
    val percent: Int? = null
)
