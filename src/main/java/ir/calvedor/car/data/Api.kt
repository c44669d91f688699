/*
 * Provides the HTTP glue for the API. It reads a user profile out of a JWT-style token, and builds
 * an OkHttp client whose interceptor adds headers and reports each call's outcome to a
 * ServerConnectionMonitor. The interceptor uses shouldAttachAccessToken and diagnosticPath on each
 * request, and resolveAccessTokenExpiry turns a token lifetime into an epoch time.
 */
package ir.calvedor.car.data

import com.google.gson.JsonParser
import ir.calvedor.car.BuildConfig
import java.io.IOException
import java.net.URI
import okhttp3.OkHttpClient

fun profileFromToken(token: String?): UserProfile = runCatching {
    // Takes the second dot-separated segment, so a null token or one with no dot yields an empty
    // profile, and any later decode or parse error also falls back to UserProfile().
    val payload = token?.split('.')?.getOrNull(1) ?: return@runCatching UserProfile()

    val bytes = android.util.Base64.decode(
        payload,
        android.util.Base64.URL_SAFE or
            android.util.Base64.NO_PADDING or
            android.util.Base64.NO_WRAP
    )

    val json = String(bytes, Charsets.UTF_8)
        .let(JsonParser::parseString)
        .asJsonObject

    // Tries three claim keys in order and keeps the first non-blank string, so a blank name with a
    // unique_name of "ali" gives "ali". A claim that is an object or array makes asString throw,
    // and the whole profile falls back.
    val name = sequenceOf(
        "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name",
        "name",
        "unique_name"
    )
        .mapNotNull { key -> json.get(key)?.takeIf { !it.isJsonNull }?.asString }
        .firstOrNull { !it.isBlank() }
        .orEmpty()

    // A missing or null ProfilePhoto claim becomes an empty string, which resolveProfilePhoto
    // returns unchanged.
    val photo = json.get("ProfilePhoto")
        ?.takeIf { !it.isJsonNull }
        ?.asString
        .orEmpty()
        .trim()
        .let(::resolveProfilePhoto)

    UserProfile(
        name.trim(),
        photo
    )
}.getOrDefault(
    UserProfile()
)

private fun resolveProfilePhoto(photo: String): String {
    if (photo.isBlank()) return ""

    // Absolute http or https URLs, in any letter case, pass through untouched.
    if (
        photo.startsWith("http://", ignoreCase = true) ||
        photo.startsWith("https://", ignoreCase = true)
    ) {
        return photo
    }

    // Backslashes become slashes, leading slashes go, and the users image folder is prefixed
    // unless present, so "\x.png" becomes "AdminTheme/images/users/x.png".
    val normalized = photo
        .replace('\\', '/')
        .trimStart('/')
        .let { path ->
            if (path.startsWith("AdminTheme/images/users/", ignoreCase = true)) {
                path
            } else {
                "AdminTheme/images/users/$path"
            }
        }

    return runCatching {
        // The leading slash makes resolve drop any path on the base URL and keep only its scheme
        // and host. A base URL that URI rejects yields an empty photo.
        URI(BuildConfig.API_BASE_URL.ensureTrailingSlash())
            .resolve("/$normalized")
            .toString()
    }.getOrDefault("")
}

fun authenticatedApiClient(tokens: SessionStore, connection: ServerConnectionMonitor): OkHttpClient.Builder =
    OkHttpClient.Builder().addInterceptor { chain ->
        val original = chain.request()
        val builder = original.newBuilder()
        // Login, OTP and refresh calls go out without the bearer header, and none is added when no
        // token is stored.
        if (shouldAttachAccessToken(original.url.encodedPath)) {
            tokens.token?.let { builder.header("Authorization", "Bearer $it") }
        }
        builder.header("Accept", "application/json")
        val request = builder.build()
        // Duration is the elapsed nanoTime in whole milliseconds, while the timestamp is
        // wall-clock time at completion.
        val started = System.nanoTime()
        try {
            // Any response, even an error status, marks the server as reachable. Only IOExceptions
            // are recorded as failures.
            chain.proceed(request).also { response ->
                connection.markConnected()
                connection.recordRequest(
                    ApiRequestDiagnostic(
                        original.method,
                        diagnosticPath(original.url.encodedPath),
                        response.code,
                        (System.nanoTime() - started) / 1_000_000,
                        System.currentTimeMillis(),
                    ),
                )
            }
        } catch (error: IOException) {
            // A call cancelled by its caller says nothing of the server.
            if (!chain.call().isCanceled()) connection.markDisconnected()
            // Failures are recorded with no status code and the exception's simple class name,
            // then rethrown to the caller.
            connection.recordRequest(
                ApiRequestDiagnostic(
                    original.method,
                    diagnosticPath(original.url.encodedPath),
                    null,
                    (System.nanoTime() - started) / 1_000_000,
                    System.currentTimeMillis(),
                    error.javaClass.simpleName,
                ),
            )
            throw error
        }
    }

/**
 * Matches by path suffix, ignoring case, so any prefix before these endpoints still skips the
 * token.
 */
fun shouldAttachAccessToken(path: String): Boolean = listOf(
    "/userauthentication/Login",
    "/userauthentication/LoginOtp",
    "/userauthentication/LoginOtpConfirmation",
    "/userauthentication/Refresh",
).none { path.endsWith(it, ignoreCase = true) }

/**
 * Drops the segment after /device-commands/, so /v1/device-commands/42/ack becomes
 * /v1/device-commands//ack.
 */
fun diagnosticPath(path: String): String =
    path.replace(Regex("""(?i)(/device-commands/)[^/]+"""), "$1")

internal fun String.ensureTrailingSlash(): String = if (endsWith('/')) this else "$this/"

// Values up to one year are treated as relative lifetimes, larger ones as absolute epoch seconds.
fun resolveAccessTokenExpiry(expiresIn: Long, nowEpochSeconds: Long): Long = when {
    // Zero or negative gives 0. For example, 3600 at now 1000 gives 4600, while 1700000000 is
    // returned as is.
    expiresIn <= 0 -> 0
    expiresIn <= 31_536_000 -> nowEpochSeconds + expiresIn
    else -> expiresIn
}
