/*
 * Implements SessionStore on EncryptedSharedPreferences, keeping tokens, expiry, login credentials
 * and an organization list (as JSON) under fixed keys. Every getter reads prefs on each access, so
 * it reflects the latest commit. save writes everything in one synchronous commit and throws if it
 * fails. saveOtpSession reuses save with the mobile number as username and then removes the stored
 * password, while clear wipes every key.
 */
package ir.calvedor.car.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class TokenStore(context: Context) : SessionStore {

    private val gson = Gson()

    /**
     * Key names are encrypted with AES256-SIV and values with AES256-GCM, under a master key built
     * with the AES256-GCM scheme.
     */
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "secure_session",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    override val token: String? get() = prefs.getString("access_token", null)
    override val refreshToken: String? get() = prefs.getString("refresh_token", null)
    override val username: String get() = prefs.getString("username", "").orEmpty()
    override val password: String get() = prefs.getString("login_password", "").orEmpty()

    override val organizations: List<Organization>
        get() {
            // Malformed stored JSON or a null parse result yields an empty list instead of
            // throwing.
            return runCatching {
                val json = prefs.getString("organizations", "[]")
                val parsed = gson.fromJson<List<Organization>>(
                    json,
                    object : TypeToken<List<Organization>>() {}.type,
                ).orEmpty()
                safeOrganizations(parsed)
            }.getOrDefault(emptyList())
        }

    val userProfile: UserProfile get() = profileFromToken(token)

    /**
     * Both a non-blank token and a non-blank username are required, so a token saved without any
     * username does not count as a session.
     */
    override val hasSession: Boolean get() = !token.isNullOrBlank() && username.isNotBlank()

    override val accessTokenExpiresAt: Long get() = prefs.getLong("access_token_expires_at", 0L)

    override fun save(session: SessionData, loginUsername: String?, loginPassword: String?) {
        // The current time is passed in epoch seconds, not milliseconds.
        val expiresAt = resolveAccessTokenExpiry(
            session.expiresIn,
            System.currentTimeMillis() / 1000,
        )
        val editor = prefs.edit()
        editor.putString("access_token", session.token)
        editor.putString("refresh_token", session.refreshToken)
        editor.putLong("access_token_expires_at", expiresAt)
        // A null or blank username or password leaves the previously stored value unchanged.
        loginUsername?.trim()?.takeIf { it.isNotBlank() }?.let { editor.putString("username", it) }
        loginPassword?.takeIf { it.isNotBlank() }?.let { editor.putString("login_password", it) }
        // The list is replaced when the response carries organizations or when a login username
        // was passed, even with an empty list. A call with neither keeps the old list.
        if (session.organizations.isNotEmpty() || loginUsername != null) {
            editor.putString("organizations", gson.toJson(session.organizations))
        }
        // commit is synchronous and returns false on failure, which check turns into an
        // IllegalStateException.
        val persisted = editor.commit()
        check(persisted) { "ذخیره امن نشست انجام نشد" }
    }

    override fun saveOtpSession(session: SessionData, mobile: String) {
        save(session, loginUsername = mobile)
        // This removal is a second commit after the one in save, so if it fails the new tokens are
        // already stored.
        val removed = prefs.edit().remove("login_password").commit()
        check(removed) { "ذخیره امن نشست انجام نشد" }
    }

    override fun clear() {
        prefs.edit().clear().commit()
    }
}
