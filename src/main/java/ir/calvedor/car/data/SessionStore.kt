/*
 * Contract for persisting the signed-in session, covering tokens, expiry, credentials and
 * organizations, which save or saveOtpSession write and clear removes.
 */
package ir.calvedor.car.data

interface SessionStore {
    val token: String?
    val refreshToken: String?
    val accessTokenExpiresAt: Long
    val username: String
    val password: String
    val organizations: List<Organization>
    val hasSession: Boolean

    fun save(session: SessionData, loginUsername: String? = null, loginPassword: String? = null)

    fun saveOtpSession(session: SessionData, mobile: String)

    fun clear()
}
