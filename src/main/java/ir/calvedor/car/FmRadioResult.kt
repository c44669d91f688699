/*
 * Outcome of an FM radio launch: embedded source, external app, or neither.
 */
package ir.calvedor.car

enum class FmRadioResult {
    EMBEDDED,
    EXTERNAL,
    UNAVAILABLE,
}
