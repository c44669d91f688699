package ir.calvedor.car.data

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale
import java.util.UUID
import okio.ByteString.Companion.decodeBase64

internal const val STARTUP_TOKEN_MIN_VALIDITY_SECONDS = 300L

internal fun firmwareCommandState(status: String, success: Boolean?): FirmwareCommandState {
    return when (status.trim().lowercase(Locale.ROOT)) {
        "success", "completed", "acknowledged", "confirmed", "2",
        "done", "executed", "succeeded", "acknowledge" -> FirmwareCommandState.CONFIRMED
        "failed", "failure", "rejected", "3", "error" -> FirmwareCommandState.FAILED
        "timeout", "timedout", "expired", "timed_out", "4" -> FirmwareCommandState.EXPIRED
        "queued", "pending", "", "0", "1", "sent",
        "processing", "published" ->
            if (success == true) FirmwareCommandState.CONFIRMED else FirmwareCommandState.WAITING
        else -> if (success == true) FirmwareCommandState.CONFIRMED else FirmwareCommandState.WAITING
    }
}

internal fun accessTokenNeedsRefresh(
    token: String?,
    nowEpochSeconds: Long,
    minimumValiditySeconds: Long = STARTUP_TOKEN_MIN_VALIDITY_SECONDS,
    storedExpiresAt: Long = 0,
): Boolean {
    if (token.isNullOrBlank()) return true
    // Prefer the JWT "exp" claim; fall back to the stored expiry when the token carries none.
    val expiresAt = runCatching {
        val payload = token.split('.').getOrNull(1)?.decodeBase64()?.utf8() ?: return@runCatching null
        JsonParser.parseString(payload).asJsonObject.get("exp")?.asLong
    }.getOrNull() ?: storedExpiresAt.takeIf { it > 0 }
    return expiresAt != null && expiresAt <= nowEpochSeconds + minimumValiditySeconds
}

internal fun newCommandRequestId(): String = UUID.randomUUID().toString()

// Converts Extended Arabic-Indic (Persian) and Arabic-Indic digits to ASCII digits.
internal fun normalizeDigits(value: String): String = buildString(value.length) {
    for (character in value.trim()) {
        append(
            when (character.code) {
                in 0x06F0..0x06F9 -> character.code - 0x06F0 + '0'.code
                in 0x0660..0x0669 -> character.code - 0x0660 + '0'.code
                else -> character.code
            }.toChar()
        )
    }
}

internal fun normalizeMobile(value: String): String =
    normalizeDigits(value).replace(" ", "").replace("-", "")

internal fun tokenClaims(token: String?): JsonObject? = runCatching {
    val payload = token?.split('.')?.getOrNull(1)?.decodeBase64()?.utf8() ?: return@runCatching null
    JsonParser.parseString(payload).asJsonObject
}.getOrNull()

internal fun accountIdFromToken(token: String?): String {
    val claims = tokenClaims(token) ?: return ""
    return sequenceOf(
        "AccountId",
        "sub",
        "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/nameidentifier",
    ).mapNotNull { key -> claims.get(key)?.takeIf { !it.isJsonNull }?.asString }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
}

internal fun parseApiError(raw: String): String? {
    return runCatching {
        extractErrorMessage(JsonParser.parseString(raw))
    }.getOrElse {
        raw.trim().takeIf { value -> value.isNotBlank() && !value.startsWith("<") }
    }
}

private fun extractErrorMessage(element: JsonElement?): String? {
    if (element == null || element.isJsonNull) return null
    if (element.isJsonPrimitive) return element.asString
    if (element.isJsonArray) return element.asJsonArray.mapNotNull(::extractErrorMessage).firstOrNull()
    val obj = element.asJsonObject
    listOf("errors", "status", "message", "detail", "title").forEach { key ->
        val child = obj.get(key) ?: return@forEach
        if (key == "errors" && child.isJsonObject) {
            child.asJsonObject.entrySet().mapNotNull { extractErrorMessage(it.value) }.firstOrNull()
                ?.takeIf { it.isNotBlank() }?.let { return it }
        }
        extractErrorMessage(child)?.takeIf { it.isNotBlank() }?.let { return it }
    }
    return obj.entrySet().mapNotNull { extractErrorMessage(it.value) }.firstOrNull()
}

// 2024-01-01T00:00:00Z; anything earlier means the device clock is not set.
internal fun deviceClockPlausible(nowEpochSeconds: Long): Boolean = nowEpochSeconds >= 1_704_067_200L

internal fun isCommandStatusAuthorizationFailure(httpStatus: Int): Boolean =
    httpStatus == 401 || httpStatus == 403

internal fun isDefinitiveRefreshRejection(httpStatus: Int): Boolean = httpStatus == 401
