/*
 * Picks one artwork type per port from a fixed set and builds its asset path for the day or night
 * theme. type uses artworkType first, but only when it is one of types. Otherwise it matches
 * keywords in category plus display name. key puts that type into the path, and keys lists every
 * path both themes can give.
 */
package ir.calvedor.car.data

object PortArtworkCatalog {
    val types = setOf("light", "door", "garage", "lock", "socket", "fan", "curtain", "water", "heat", "garden", "camera", "device")
    val keys = listOf("day", "night").flatMap { theme -> types.map { "assets/images/iot_${theme}_v1/$it.webp" } }.toSet()

    fun type(port: Port): String {
        // Unknown artworkType values are ignored here, so they fall through to keyword matching.
        port.artworkType?.takeIf(types::contains)?.let { return it }
        val text = "${port.category ?: ""} ${port.displayName}".lowercase()
        return when {
            // Branch order decides ties. Door, gate, lock and parking words are checked before all
            // others, and parking words then choose garage.
            text.contains("درب|پارکینگ|دروازه|door|gate|lock|garage|parking".toRegex()) -> if (text.contains("پارکینگ|garage|parking".toRegex())) "garage" else "door"
            text.contains("پریز|socket|plug|outlet".toRegex()) -> "socket"
            text.contains("پرده|curtain|blind".toRegex()) -> "curtain"
            text.contains("پنکه|تهویه|کولر|fan|air".toRegex()) -> "fan"
            // A PWM port that no earlier keyword matched becomes light, whatever its name.
            port.isPwm || text.contains("چراغ|روشنایی|لامپ|light|lamp".toRegex()) -> "light"
            else -> "device"
        }
    }

    fun key(port: Port, dark: Boolean): String = "assets/images/iot_${if (dark) "night" else "day"}_v1/${type(port)}.webp"
}
