/*
 * Holds usage counters for one port, with every numeric field defaulting to zero.
 */
package ir.calvedor.car.data

import java.util.concurrent.TimeUnit

data class PortUsage(
    val portId: String,
    val portName: String,
    val commandCount: Int = 0,
    val totalActiveMillis: Long = 0,
    val activeSince: Long = 0,
    val lastUsedAt: Long = 0,
) {
    /**
     * Converts by truncating toward zero, so 119999 ms gives 1 minute.
     */
    val totalActiveMinutes: Long
        get() = TimeUnit.MILLISECONDS.toMinutes(totalActiveMillis)
}
