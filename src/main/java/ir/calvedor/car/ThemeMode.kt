/*
 * Offers three theme modes: AUTO, LIGHT and DARK.
 */
package ir.calvedor.car

enum class ThemeMode { AUTO, LIGHT, DARK }
