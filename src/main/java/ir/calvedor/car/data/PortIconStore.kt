package ir.calvedor.car.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.util.Locale

/**
 * Saves the chosen panel-icon *slug* per port, keyed per user and per port id.
 */
class PortIconStore(context: Context) {

    private val prefs = context.getSharedPreferences("port_artwork_types", Context.MODE_PRIVATE)

    /**
     * Trimmed, root-locale lowercase usernames share entries ("Ali " and "ali"); URL-safe
     * unwrapped Base64 keeps the key on one line.
     */
    private fun key(username: String, id: String): String =
        Base64.encodeToString(
            "${username.trim().lowercase(Locale.ROOT)}::$id".toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP or Base64.URL_SAFE,
        )

    fun load(username: String, id: String): String? =
        prefs.getString(key(username, id), null)?.takeIf { it in PortArtworkCatalog.types }

    /** Returns the port with its saved artworkType applied, if an entry was saved for it. */
    fun apply(username: String, port: Port): Port =
        if (prefs.contains(key(username, port.id)))
            /**
             * Overrides even when load returns null, so a saved value failing the catalog check
             * clears artworkType.
             */
            port.copy(artworkType = load(username, port.id)) else port

    fun save(username: String, id: String, type: String?) {
        prefs.edit().putString(key(username, id), type?.takeIf { it in PortArtworkCatalog.types } ?: "").apply()
    }
}
