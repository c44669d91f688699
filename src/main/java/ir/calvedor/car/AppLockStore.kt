/*
 * Stores the app-lock PIN in encrypted shared preferences and checks entries against it; until
 * change has written a PIN, matches compares against DEFAULT_PIN.
 */
package ir.calvedor.car

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Encrypted local PIN store. */
internal class AppLockStore(context: Context) {
    private val preferences = EncryptedSharedPreferences.create(
        context,
        "secure_app_lock",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun matches(value: String): Boolean = value == (preferences.getString(KEY_PIN, null) ?: DEFAULT_PIN)

    /**
     * Returns false without writing when the current PIN does not match or the replacement is not
     * exactly four digits, e.g. "12a4"; apply writes asynchronously and let turns its Unit into
     * true.
     */
    fun change(current: String, replacement: String): Boolean = matches(current) &&
        replacement.matches(Regex("\\d{4}")) && preferences.edit().putString(KEY_PIN, replacement).apply().let { true }

    companion object {
        private const val KEY_PIN = "pin"
        const val DEFAULT_PIN = "1111"
    }
}
