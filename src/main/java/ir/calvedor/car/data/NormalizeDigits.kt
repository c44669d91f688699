package ir.calvedor.car.data

/**
 * normalizeDigits as an extension, for the text fields and voice commands that read typed or
 * spoken digits.
 */
internal fun String.normalizeDigits(): String = normalizeDigits(this)
