/*
 * Defines four command states: waiting, confirmed, failed and expired.
 */
package ir.calvedor.car.data

enum class FirmwareCommandState { WAITING, CONFIRMED, FAILED, EXPIRED }
