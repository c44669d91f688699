/*
 * Maps stored sound-choice keys to app defaults, raw resource names and Persian labels, with a
 * null stored choice falling back by success.
 */
package ir.calvedor.car

object CommandSoundChoice {
    const val SYSTEM_DEFAULT = "default"
    const val SILENT = "silent"

    const val APP_SUCCESS = "app_success"
    const val APP_FAILURE = "app_failure"

    fun default(success: Boolean): String =
        if (success) APP_SUCCESS else APP_FAILURE

    /**
     * Only null falls back; an empty string stays as given, and title labels it silent.
     */
    fun resolve(
        stored: String?,
        success: Boolean,
    ): String =
        stored ?: default(success)

    /** Returns the raw resource name of the app's own sounds. */
    fun resourceName(value: String): String? =
        when (value) {
            // Only the two app keys have resources; any other key gives null.
            APP_SUCCESS -> "port_success"
            APP_FAILURE -> "port_failure"
            else -> null
        }

    /** Persian label for a stored sound choice. */
    fun title(value: String): String? =
        when (value) {
            SYSTEM_DEFAULT -> "اعلان پیش‌فرض دستگاه"
            SILENT, "" -> "بدون صدا"
            APP_SUCCESS -> "گیتار پیش‌فرض اپ"
            APP_FAILURE -> "پیانوی پیش‌فرض اپ"
            else -> null
        }
}
