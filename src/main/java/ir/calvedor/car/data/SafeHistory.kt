/*
 * Sanitizes deserialized history lists: drops nulls and entries lacking a port id or known state,
 * fills blank port names with a fixed label, and keeps the first entry per id.
 */
package ir.calvedor.car.data

import ir.calvedor.car.CommandLog
import ir.calvedor.car.CommandResultKind

fun safePortUsage(items: List<PortUsage>): List<PortUsage> {
    return items
        .filterNotNull()
        .filter { !it.portId.isNullOrBlank() }
        .map { it.copy(portName = it.portName.orEmpty().ifBlank { "پورت" }) }
        .distinctBy { it.portId }
}

fun safeCommandHistory(items: List<CommandLog>): List<CommandLog> {
    return items
        .filterNotNull()
        .filter { it.state in CommandResultKind.entries }
        .map { it.copy(portName = it.portName.orEmpty().ifBlank { "پورت" }) }
        .distinctBy { it.id }
}
