package ir.calvedor.car

/**
 * Visual accent palettes.
 */
internal enum class AccentTheme { EMERALD, BLUE, RED, GOLD, AMOLED }
