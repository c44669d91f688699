/*
 * Wraps a remote API for reading departments, ports, artwork types and events, for password and
 * one-time-code sign-in, and for port power and PWM commands, keeping the session in a
 * SessionStore. Reads pass through retryRead, which repeats network failures, around authorized,
 * which on a 401 rotates the refresh token once and repeats the call. Commands go through
 * submitCommand; the caller's submitted callback then runs, and every returned command id is
 * polled in parallel until the firmware confirms, fails or lets it expire. Top-level helpers read
 * JWT claims, normalize Persian and Arabic digits, classify firmware status strings and turn HTTP
 * error bodies into messages.
 */
package ir.calvedor.car.data

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import okio.ByteString.Companion.decodeBase64
import retrofit2.HttpException

/**
 * Every instance reads and writes tokens through the given store, and all instances share one
 * refresh lock through the companion object.
 */
class Repository(
    internal val api: IDistanceApi,
    private val tokens: SessionStore,
) {
    companion object {
        // Serializes refresh-token rotation across all concurrent callers.
        private val refreshMutex = Mutex()
    }

    /**
     * The username is trimmed but the password is sent as typed, and the store saves both
     * alongside the session. Only HttpException is mapped here; network errors propagate
     * unchanged, because login does not go through retryRead or authorized.
     */
    suspend fun login(username: String, password: String): SessionData =
        try {
            val data = api.login(
                LoginRequest(username.trim(), password),
            ).requireData()
            tokens.save(data, username, password)
            data
        } catch (error: HttpException) {
            throw apiError(error, if (error.code() == 401) "نام کاربری یا رمز عبور صحیح نیست" else null)
        }

    /**
     * With retryRead outside authorized, a network failure during the refresh or during the
     * repeated call also uses up one of the three attempts.
     */
    suspend fun departments(organizationId: String): List<Department> = retryRead {
        authorized { departmentsOf(this, organizationId) }
    }

    suspend fun ports(departmentId: String): List<Port> = retryRead {
        authorized { portsOf(this, departmentId) }
    }

    suspend fun portArtworkType(portId: String): String? = retryRead {
        authorized { portArtworkTypeOf(this, portId) }
    }

    suspend fun events(organizationId: String): List<OrganizationEvent> = retryRead {
        authorized { eventsOf(this, organizationId) }
    }

    /**
     * Runs a read up to three times when the network is unreachable or times out,
     * waiting a little longer after each failed attempt.
     */
    private suspend fun <T> retryRead(block: suspend () -> T): T {
        var last: Exception? = null
        repeat(3) { attempt ->
            try {
                // repeat is inline, so this return leaves retryRead itself on the first success.
                return block()
            } catch (error: Exception) {
                // HttpException, CancellationException and any other non-network error leave at
                // once without another attempt.
                if (
                    error is UnknownHostException ||
                    error is ConnectException ||
                    error is NoRouteToHostException ||
                    error is SocketTimeoutException
                ) {
                    last = error
                    // The pauses are 600, 1200 and 1800 ms. The last one also follows the third
                    // failure, so three straight failures take 3.6 s before the last error is
                    // rethrown.
                    delay(600L * (attempt + 1))
                } else {
                    throw error
                }
            }
        }
        throw last ?: ConnectException("شبکه در دسترس نیست")
    }

    /**
     * Submits a command, retrying once after a short pause when no connection
     * could be established. A timed-out request is not retried.
     */
    private suspend fun <T> submitCommand(block: suspend () -> T): T {
        try {
            return authorized(block)
        } catch (error: Exception) {
            // SocketTimeoutException is not in this list, so it propagates like any other error.
            if (error !is UnknownHostException &&
                error !is ConnectException &&
                error !is NoRouteToHostException
            ) throw error
            delay(750L)
            // The block is the same lambda, so the retry sends the request id the caller created
            // once, not a new one.
            return authorized(block)
        }
    }

    /**
     * Waits until the firmware has confirmed every one of the given commands.
     */
    private suspend fun awaitAllFirmware(commandIds: List<String>) {
        // Inside coroutineScope, the first awaitFirmware that throws cancels the other polls, and
        // its exception reaches the caller. An empty list returns at once.
        coroutineScope { commandIds.map { async { awaitFirmware(it) } }.awaitAll() }
    }

    /**
     * Polls the command status for at most 30 seconds until the firmware confirms
     * the command, reports a failure or lets it expire.
     */
    internal suspend fun awaitFirmware(commandId: String) {
        // Records whether the latest poll ended in an IOException. A timeout right after such a
        // read is then reported as unavailable tracking instead of an unresponsive device.
        var temporaryReadFailure = false
        // A timeout yields null, which becomes false. Exceptions thrown inside the block, such as
        // FAILED, EXPIRED or non-IO errors, escape before the timeout.
        val accepted = withTimeoutOrNull(30_000L) {
            var confirmed = false
            while (!confirmed) {
                val status = try {
                    readCommandStatus(commandId)
                } catch (error: IOException) {
                    // A transient tracking read failure keeps polling within the
                    // same 30-second budget; other errors end the wait at once.
                    temporaryReadFailure = true
                    delay(500L)
                    continue
                }
                temporaryReadFailure = false
                // A null status is treated as an empty string, which counts as WAITING unless
                // success is true.
                when (firmwareCommandState(status.status.orEmpty(), status.success)) {
                    FirmwareCommandState.CONFIRMED -> confirmed = true
                    FirmwareCommandState.FAILED -> throw DeviceCommandFailedException(status.message)
                    FirmwareCommandState.EXPIRED -> throw DeviceUnresponsiveException(status.message)
                    FirmwareCommandState.WAITING -> delay(500)
                }
            }
            // The loop can only end with confirmed set, so accepted is false only after a timeout.
            confirmed
        } ?: false

        if (!accepted) {
            if (temporaryReadFailure) throw commandTrackingUnavailable()
            throw DeviceUnresponsiveException()
        }
    }

    private suspend fun readCommandStatus(commandId: String): DeviceCommandStatusData {
        // Captured before the call so refreshSession can tell whether another caller has already
        // rotated this token.
        val utilizedRefreshToken = tokens.refreshToken
        val first = runCatching {
            api.deviceCommand(commandId).requireData()
        }
        // A success is returned, and a non-HTTP failure such as an IOException is rethrown by
        // getOrThrow, so awaitFirmware keeps polling.
        val failure = first.exceptionOrNull() as? HttpException ?: return first.getOrThrow()

        // trackingError turns 403 into unavailable tracking and 429 or 5xx into an IOException
        // that keeps the poll loop running. Other statuses go through apiError.
        if (failure.code() != 401) throw trackingError(failure)
        if (utilizedRefreshToken == null) throw commandTrackingUnavailable()
        try {
            refreshSession(utilizedRefreshToken)
        } catch (error: Exception) {
            // An IOException passes through so polling continues. Any other failure except
            // cancellation or an expired session is reported as unavailable tracking.
            when {
                error is CancellationException -> throw error
                error is SessionExpiredException -> throw error
                error is IOException -> throw error
                else -> throw commandTrackingUnavailable()
            }
        }
        // The single read after a refresh. A second 401 here becomes unavailable tracking through
        // trackingError.
        return try {
            api.deviceCommand(commandId).requireData()
        } catch (error: HttpException) {
            throw trackingError(error)
        }
    }

    private fun trackingError(error: HttpException): Exception = when {
        isCommandStatusAuthorizationFailure(error.code()) -> commandTrackingUnavailable()
        error.code() == 429 || error.code() in 500..599 -> IOException("Command tracking temporarily unavailable", error)
        else -> apiError(error)
    }

    private fun commandTrackingUnavailable() = DeviceUnresponsiveException(
        "فرمان ارسال شد، اما نتیجه آن از سرویس پیگیری دریافت نشد",
    )

    /**
     * Refreshes the saved session ahead of use when its access token needs refreshing.
     */
    suspend fun prepareSavedSession(nowEpochSeconds: Long = System.currentTimeMillis() / 1000) {
        // Uses the default 300-second margin: a token whose exp is 200 s away is refreshed. A
        // token with no readable exp and no positive stored expiry is left alone.
        if (tokens.hasSession &&
            accessTokenNeedsRefresh(tokens.token, nowEpochSeconds, storedExpiresAt = tokens.accessTokenExpiresAt)
        ) {
            refreshSession(tokens.refreshToken ?: throw ApiException("اطلاعات تمدید نشست در دسترس نیست؛ نشست فعلی حذف نشد"))
        }
    }

    /**
     * Checks the device clock, the token's expiry and whether the server accepts
     * the saved session, refreshing it once if needed. Progress is reported
     * through [onStatus].
     */
    suspend fun verifySavedSession(
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000,
        onStatus: (String) -> Unit = {},
    ) {
        // The steps run in order: clock, local expiry, server probe, and then at most one refresh
        // followed by a re-check. onStatus is called before each step.
        if (!tokens.hasSession) throw SessionExpiredException()

        onStatus("بررسی تاریخ و ساعت دستگاه…")
        if (!deviceClockPlausible(nowEpochSeconds)
        ) {
            throw ApiException("تاریخ و ساعت ضبط صحیح نیست؛ اعتبار امن توکن قابل بررسی نیست")
        }

        onStatus("بررسی زمان اعتبار توکن…")
        // The margin is 0 here, so only a token at or past its expiry is refreshed. For example,
        // exp equal to now triggers a refresh.
        if (accessTokenNeedsRefresh(tokens.token, nowEpochSeconds, 0L, tokens.accessTokenExpiresAt)) {
            onStatus("توکن منقضی شده؛ در حال دریافت توکن جدید…")
            refreshSession(tokens.refreshToken ?: throw SessionExpiredException())
        }

        onStatus("بررسی اعتبار توکن از طریق سرور…")
        // A non-401 HTTP error from the probe propagates as ApiException instead of forcing a
        // refresh.
        if (serverAcceptsCurrentToken()) return

        onStatus("توکن پذیرفته نشد؛ در حال تمدید نشست…")
        refreshSession(tokens.refreshToken ?: throw SessionExpiredException())
        onStatus("بررسی توکن جدید…")
        // Takes a fresh clock reading instead of nowEpochSeconds, because the refresh and probe
        // took time.
        if (accessTokenNeedsRefresh(tokens.token, System.currentTimeMillis() / 1000, 0L, tokens.accessTokenExpiresAt) ||
            !serverAcceptsCurrentToken()
        ) {
            throw SessionExpiredException()
        }
    }

    private suspend fun serverAcceptsCurrentToken(): Boolean =
        try {
            // Any successful departments call counts as acceptance. Without a stored organization
            // the id sent is an empty string.
            api.departments(tokens.organizations.firstOrNull()?.id.orEmpty())
            true
        } catch (error: HttpException) {
            if (error.code() == 401) false else throw apiError(error)
        }

    private suspend fun <T> authorized(block: suspend () -> T): T {
        // Read before the call. If a concurrent caller rotates the token meanwhile, refreshSession
        // sees the mismatch and skips the network refresh, and the retry below uses the new token.
        val utilizedRefreshToken = tokens.refreshToken
        try {
            return block()
        } catch (error: HttpException) {
            // A non-401 HTTP error becomes ApiException, and non-HTTP exceptions propagate
            // untouched.
            if (error.code() != 401) throw apiError(error)
            val refreshToken = utilizedRefreshToken
                ?: throw ApiException("اطلاعات تمدید نشست در دسترس نیست؛ نشست فعلی حذف نشد")
            refreshSession(refreshToken)
        }

        // Only one retry. A second 401 is reported with a message saying access was refused while
        // the session stays active, and the store is not cleared.
        return try {
            block()
        } catch (error: HttpException) {
            throw apiError(
                error,
                if (error.code() == 401) "سرور اجازه دسترسی به این بخش را نداد؛ نشست شما همچنان فعال است" else null,
            )
        }
    }

    private suspend fun refreshSession(failedRefreshToken: String) {
        refreshMutex.withLock {
            val refreshToken = tokens.refreshToken
                ?: throw ApiException("اطلاعات تمدید نشست در دسترس نیست؛ نشست فعلی حذف نشد")
            // Another caller has already rotated the token.
            if (refreshToken != failedRefreshToken) return
            val envelope = try {
                api.refresh(RefreshRequest(refreshToken))
            } catch (error: HttpException) {
                // Only a 401 clears the store and signals an expired session. Other HTTP statuses
                // and network errors leave the saved session in place.
                if (isDefinitiveRefreshRejection(error.code())) {
                    tokens.clear()
                    throw SessionExpiredException()
                }
                throw apiError(error)
            }

            val refreshed = envelope.data
            // If the success flag is false, the data is missing, or either token is blank, the
            // store is left untouched. The message comes from the parsed errors field first, then
            // the status message, then fixed text.
            if (envelope.status?.success == false || refreshed == null ||
                refreshed.token.isBlank() || refreshed.refreshToken.isBlank()
            ) {
                val message = envelope.errors?.let { parseApiError(it.toString()) }
                    ?: envelope.status?.message
                    ?: "پاسخ تمدید نشست کامل نبود؛ نشست فعلی حذف نشد"
                throw ApiException(message)
            }

            // Saving only after validation keeps the store from holding a half-filled token pair.
            tokens.save(refreshed)
        }
    }

    suspend fun requestLoginOtp(mobile: String) {
        try {
            // The mobile is normalized first, so Persian digits, spaces and hyphens never reach
            // the server.
            api.requestLoginOtp(LoginOtpRequest(normalizeMobile(mobile))).requireSuccess()
        } catch (error: HttpException) {
            throw apiError(
                error,
                if (error.code() == 429) "تعداد درخواست\u200cها زیاد است؛ کمی بعد دوباره تلاش کنید" else null,
            )
        }
    }

    /**
     * Returns the active account's id and its normalized mobile number, used to
     * confirm a one-time code for the currently signed-in account.
     */
    internal fun organizationOtpIdentity(): Pair<String, String> {
        val expectedAccount = accountIdFromToken(tokens.token)
        require(expectedAccount.isNotBlank()) { "شناسه حساب فعلی در دسترس نیست؛ دوباره وارد شوید" }
        // Uses the token's Mobile claim when it is present and not JSON null, and otherwise the
        // stored username.
        val mobile = tokenClaims(tokens.token)
            ?.get("Mobile")
            ?.takeIf { !it.isJsonNull }
            ?.asString
            ?: tokens.username
        val normalizedMobile = normalizeMobile(mobile)
        // For example, "0912 345-6789" normalizes to "09123456789", which matches. require throws
        // IllegalArgumentException when the number does not match.
        require(normalizedMobile.matches(Regex("09[0-9]{9}"))) { "شماره موبایل حساب فعلی در دسترس نیست؛ دوباره وارد شوید" }
        return expectedAccount to normalizedMobile
    }

    internal suspend fun confirmOrganizationOtp(
        mobile: String,
        otp: String,
        expectedAccount: String,
    ): SessionData {
        return try {
            val data = api.confirmLoginOtp(
                LoginOtpConfirmationRequest(normalizeMobile(mobile), normalizeDigits(otp)),
            ).requireData()
            // Checking the stored token as well makes the call fail if the signed-in account
            // changed between organizationOtpIdentity and confirmation. On failure nothing is
            // saved. The IllegalArgumentException is not caught by the HttpException handler.
            require(
                expectedAccount.isNotBlank() &&
                    accountIdFromToken(data.token) == expectedAccount &&
                    accountIdFromToken(tokens.token) == expectedAccount,
            ) { "تأیید پیامکی متعلق به حساب فعلی نیست" }
            tokens.save(data)
            data
        } catch (error: HttpException) {
            throw apiError(
                error,
                if (error.code() == 401) "کد واردشده صحیح نیست یا منقضی شده است" else null,
            )
        }
    }

    suspend fun confirmLoginOtp(mobile: String, otp: String): SessionData {
        val normalizedMobile = normalizeMobile(mobile)
        return try {
            val data = api.confirmLoginOtp(
                LoginOtpConfirmationRequest(normalizedMobile, normalizeDigits(otp)),
            ).requireData()
            // Unlike confirmOrganizationOtp, there is no account check, and the normalized mobile
            // is stored with the session.
            tokens.saveOtpSession(data, normalizedMobile)
            data
        } catch (error: HttpException) {
            throw apiError(
                error,
                if (error.code() == 401) "کد واردشده صحیح نیست یا منقضی شده است" else null,
            )
        }
    }

    suspend fun togglePower(portId: String, submitted: () -> Unit): Boolean {
        val requestId = newCommandRequestId()
        // Set inside the submit block. If submitCommand retries, the value from the attempt that
        // succeeded is kept.
        var expectedState: Boolean? = null
        val commandIds = submitCommand {
            val envelope = api.toggle(portId, requestId)
            val ids = envelope.requireCommandIds()
            expectedState = envelope.data?.asJsonObject?.getAsJsonObject("port")?.get("isOn")?.asBoolean
            ids
        }
        // Runs once the server has accepted the command and before the firmware wait, so the
        // caller can update its UI early.
        submitted()
        awaitAllFirmware(commandIds)
        // Checked only after every command is confirmed, so a response without port.isOn fails
        // only after the full wait.
        return expectedState ?: throw ApiException("وضعیت نهایی پورت در پاسخ سرور موجود نیست")
    }

    /**
     * Switches a port on or off and waits until the firmware confirms every
     * resulting command; [submitted] runs once the server has accepted the request.
     */
    suspend fun setPower(portId: String, on: Boolean, submitted: () -> Unit) {
        val requestId = newCommandRequestId()
        val commandIds = submitCommand {
            setPowerCommandIds(this, on, portId, requestId)
        }
        submitted()
        awaitAllFirmware(commandIds)
    }

    suspend fun setPwm(portId: String, percent: Int, submitted: () -> Unit) {
        val requestId = newCommandRequestId()
        val commandIds = submitCommand {
            // The percentage is clamped before sending: 150 is sent as 100, and -5 as 0.
            api.setPwm(portId, percent.coerceIn(0, 100), requestId).requireCommandIds()
        }
        submitted()
        awaitAllFirmware(commandIds)
    }

    /**
     * Clears local tokens only; no server call is made.
     */
    fun logout() = tokens.clear()

    /**
     * The server's parsed message wins over the caller's fallback. For example, a 401 during login
     * that carries a body message shows that message. With no usable body, a 418 becomes the
     * generic text ending in "(418)".
     */
    private fun apiError(error: HttpException, fallback: String? = null): ApiException =
        ApiException(
            runCatching { error.response()?.errorBody()?.string() }.getOrNull()
                ?.let(::parseApiError).orEmpty().ifBlank {
                    fallback ?: when (error.code()) {
                        400 -> "اطلاعات ارسال\u200cشده معتبر نیست"
                        401 -> "نام کاربری یا رمز عبور صحیح نیست"
                        403 -> "اجازه انجام این عملیات را ندارید"
                        404 -> "اطلاعات درخواستی پیدا نشد"
                        409 -> "این عملیات با وضعیت فعلی قابل انجام نیست"
                        429 -> "تعداد درخواست\u200cها زیاد است؛ کمی بعد دوباره تلاش کنید"
                        in 500..599 -> "سرور موقتاً در دسترس نیست"
                        else -> "خطای سرویس (${error.code()})"
                    }
                },
        )
}

/**
 * Default margin: a token counts as fresh only if it stays valid at least this many seconds past
 * now.
 */
internal const val STARTUP_TOKEN_MIN_VALIDITY_SECONDS = 300L

/**
 * Statuses are compared trimmed and lowercased, so " Completed " counts as CONFIRMED. An explicit
 * failure or expiry string wins over success=true. Any other string becomes CONFIRMED only when
 * success is true.
 */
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
    // A missing or blank token always needs a refresh.
    if (token.isNullOrBlank()) return true
    // Prefer the JWT "exp" claim; fall back to the stored expiry when the token carries none.
    val expiresAt = runCatching {
        // Decodes only the middle JWT segment as base64 and parses it as JSON. Any failure makes
        // the claim unreadable.
        val payload = token.split('.').getOrNull(1)?.decodeBase64()?.utf8() ?: return@runCatching null
        JsonParser.parseString(payload).asJsonObject.get("exp")?.asLong
    }.getOrNull() ?: storedExpiresAt.takeIf { it > 0 }
    // With exp=1000, now=800 and a margin of 300, the check 1000 ≤ 1100 gives true. With a margin
    // of 0, 1000 ≤ 800 gives false. An unknown expiry gives false.
    return expiresAt != null && expiresAt <= nowEpochSeconds + minimumValiditySeconds
}

/**
 * A new random id per command call. The submit retry reuses it because it is created outside the
 * block.
 */
internal fun newCommandRequestId(): String = UUID.randomUUID().toString()

// Converts Extended Arabic-Indic (Persian) and Arabic-Indic digits to ASCII digits.
internal fun normalizeDigits(value: String): String = buildString(value.length) {
    // The input is trimmed first. For example, "۱۲۳" becomes "123", and every other character is
    // kept unchanged.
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

/**
 * Only spaces and hyphens are removed after digit conversion. Other characters such as a leading +
 * stay in the result.
 */
internal fun normalizeMobile(value: String): String =
    normalizeDigits(value).replace(" ", "").replace("-", "")

/**
 * Returns null for a null token, a missing second segment, bad base64, or a payload that is not a
 * JSON object.
 */
internal fun tokenClaims(token: String?): JsonObject? = runCatching {
    val payload = token?.split('.')?.getOrNull(1)?.decodeBase64()?.utf8() ?: return@runCatching null
    JsonParser.parseString(payload).asJsonObject
}.getOrNull()

/**
 * Returns the first non-blank value among these keys, in order, skipping JSON nulls, and an empty
 * string when none exists. An empty result fails the account checks above.
 */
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

/**
 * When the text does not parse as JSON, it is returned trimmed unless it is blank or starts with
 * "<", as an HTML page would.
 */
internal fun parseApiError(raw: String): String? {
    return runCatching {
        extractErrorMessage(JsonParser.parseString(raw))
    }.getOrElse {
        raw.trim().takeIf { value -> value.isNotBlank() && !value.startsWith("<") }
    }
}

/**
 * Walks the JSON recursively. A primitive gives its string, and an array gives its first message.
 * An object tries the listed keys in priority order and then any entry. For example,
 * {"errors":{"Mobile":["Invalid"]}} gives "Invalid", and
 * {"status":{"success":false,"message":"x"}} gives "x".
 */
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

/**
 * Both statuses mean the status endpoint refused access, which is reported as unavailable tracking
 * rather than a generic API error.
 */
internal fun isCommandStatusAuthorizationFailure(httpStatus: Int): Boolean =
    httpStatus == 401 || httpStatus == 403

/**
 * Only this status clears the session during refresh. A 400 or 500, for example, keeps it.
 */
internal fun isDefinitiveRefreshRejection(httpStatus: Int): Boolean = httpStatus == 401
