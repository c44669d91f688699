/*
 * Reads a port's connection state from its last received status and merges fresh connection fields
 * into a port.
 */
package ir.calvedor.car.data

fun Port.connectionState(now: Long): PortConnection {
    // Status counts only when connectionObservedAt is set and at most 90,000 ms old. For example,
    // observed at 1,000 and now 91,001 gives UNKNOWN.
    if (connectionObservedAt <= 0L || now < connectionObservedAt || now - connectionObservedAt > 90_000L) {
        return PortConnection.UNKNOWN
    }
    return when (connectionStatus?.trim()?.lowercase()) {
        "online" -> PortConnection.ONLINE
        "offline" -> PortConnection.OFFLINE
        "degraded", "alert" -> PortConnection.DEGRADED
        else -> PortConnection.UNKNOWN
    }
}

/**
 * departmentId and stableKey keep old values when fresh has null, while status, lastSeen and
 * timestamp come from fresh.
 */
fun Port.withConnectionFrom(fresh: Port): Port = copy(
    departmentId = fresh.departmentId ?: departmentId,
    stableKey = fresh.stableKey ?: stableKey,
    connectionStatus = fresh.connectionStatus,
    lastSeen = fresh.lastSeen,
    connectionObservedAt = fresh.connectionObservedAt,
)
