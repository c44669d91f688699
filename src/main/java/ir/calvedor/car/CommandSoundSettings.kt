package ir.calvedor.car

import android.content.Context

/**
 * The command result sound and vibration of one account, for success and for failure: the app's
 * sound (the default), the system default notification, a picked ringtone URI or silent.
 */
internal class CommandSoundSettings(context: Context, private val username: String) {
    private val prefs = context.getSharedPreferences("command_sounds", Context.MODE_PRIVATE)

    fun get(success: Boolean): String = CommandSoundChoice.resolve(prefs.getString(key(success, "sound"), null), success)

    fun set(success: Boolean, value: String) {
        prefs.edit().putString(key(success, "sound"), value).apply()
    }

    /** Back to the app's own sound. */
    fun reset(success: Boolean) {
        prefs.edit().remove(key(success, "sound")).apply()
    }

    fun vibrationEnabled(success: Boolean): Boolean = prefs.getBoolean(key(success, "vibration"), true)

    fun setVibration(success: Boolean, enabled: Boolean) {
        prefs.edit().putBoolean(key(success, "vibration"), enabled).apply()
    }

    private fun key(success: Boolean, name: String) = "$username:${if (success) "success" else "failure"}_$name"
}
