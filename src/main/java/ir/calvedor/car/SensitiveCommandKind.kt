/*
 * Enumerates four command kinds: power on, power off, press and PWM.
 */
package ir.calvedor.car

enum class SensitiveCommandKind {
    POWER_ON,
    POWER_OFF,
    PRESS,
    PWM,
}
