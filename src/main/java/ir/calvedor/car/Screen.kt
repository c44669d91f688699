/*
 * Enumerates six screen values, from LOGIN to EVENTS.
 */
package ir.calvedor.car

enum class Screen {
    LOGIN,
    DASHBOARD,
    ORGANIZATIONS,
    DEPARTMENTS,
    PORTS,
    EVENTS,
}
