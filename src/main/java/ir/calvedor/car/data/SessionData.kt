/*
 * Gson-mapped session response whose fields accept camelCase or PascalCase keys, and whose
 * organizations list reads as empty when absent before passing through safeOrganizations.
 */
package ir.calvedor.car.data

import com.google.gson.annotations.SerializedName

data class SessionData(
    @SerializedName(value = "token", alternate = ["Token"]) val token: String,
    @SerializedName(value = "refreshToken", alternate = ["RefreshToken"]) val refreshToken: String,
    @SerializedName(value = "expiresIn", alternate = ["ExpiresIn"]) val expiresIn: Long = 0,
    @SerializedName(value = "organizations", alternate = ["Organizations"])
    private val organizationsPayload: List<Organization>? = null,
) {
    val organizations: List<Organization>
        get() = safeOrganizations(organizationsPayload ?: emptyList())
}
