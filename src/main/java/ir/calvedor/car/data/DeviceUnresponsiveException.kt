/*
 * An exception whose message falls back to a fixed text when the given message is null or blank.
 */
package ir.calvedor.car.data

class DeviceUnresponsiveException(
    message: String? = null
) : Exception(message.takeIf { it.isNullOrBlank().not() } ?: "دستگاه پاسخگو نیست")
