/*
 * Defines the four fixed modes that a port value can take.
 */
package ir.calvedor.car.data

enum class PortMode {
    SWITCH,
    TIMED_SWITCH,
    PUSH_BUTTON,
    TOGGLE,
}
