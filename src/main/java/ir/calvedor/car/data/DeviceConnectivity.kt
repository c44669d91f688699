/*
 * Immutable set of five connectivity flags, each false unless given.
 */
package ir.calvedor.car.data

data class DeviceConnectivity(val wifi: Boolean = false, val cellular: Boolean = false, val hasSim: Boolean = false, val validated: Boolean = false, val wifiValidated: Boolean = false)
