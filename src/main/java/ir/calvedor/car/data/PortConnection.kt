/*
 * Connection states derived from a port's reported status text.
 */
package ir.calvedor.car.data

enum class PortConnection { ONLINE, OFFLINE, DEGRADED, UNKNOWN }
