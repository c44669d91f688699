/*
 * Checks whether the API server answers HTTP at all, and publishes the outcome as a
 * connected/disconnected StateFlow alongside the last recorded request diagnostic. checkServer
 * sends one GET probe and updates the state, and awaitConnected polls it until connected or timed
 * out. markConnected stamps a monotonic success time that checkServer reads before it marks the
 * state disconnected.
 */
package ir.calvedor.car.data

import ir.calvedor.car.BuildConfig
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * وضعیت دسترسی به سرور را بر پایهٔ پاسخ HTTP پایش می‌کند؛
 * هر پاسخی از سرور، با هر کد HTTP، به معنای برقراری اتصال است.
 */
class ServerConnectionMonitor {
    private val _state = MutableStateFlow(ServerConnection.DISCONNECTED)
    val state: StateFlow<ServerConnection> = _state.asStateFlow()

    private val _lastRequest = MutableStateFlow<ApiRequestDiagnostic?>(null)
    val lastRequest: StateFlow<ApiRequestDiagnostic?> = _lastRequest.asStateFlow()

    /**
     * Holds the System.nanoTime of the latest success and stays 0 until the first one.
     */
    private val lastSuccessfulResponse = AtomicLong(0L)

    /**
     * Redirects are disabled, so a 3xx from this URL counts as the answer itself rather than being
     * followed elsewhere.
     */
    private val probeUrl = "${BuildConfig.API_BASE_URL.ensureTrailingSlash()}api/v1/userauthentication/Login"
    /**
     * Connect and read are each capped at 5 s, and callTimeout bounds the whole exchange at 6 s.
     */
    private val probeClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(5L, TimeUnit.SECONDS)
        .readTimeout(5L, TimeUnit.SECONDS)
        .callTimeout(6L, TimeUnit.SECONDS)
        .build()

    /** فقط پاسخ HTTP سرور، بدون هیچ مسیر اینترنت جایگزین. */
    suspend fun checkServer(): Result<Unit> = withContext(Dispatchers.IO) {
        val startedAt = System.nanoTime()
        val result = runCatching {
            val request = Request.Builder().url(probeUrl).get().build()
            // execute throws only when no HTTP response arrives, so any status code is a success,
            // and use closes the unread body.
            probeClient.newCall(request).execute().use { }
        }
        if (result.isSuccess) markConnected()
        // A failed probe marks disconnected only if no success was stamped after it started, so a
        // concurrent markConnected, for example from another request, is not overwritten.
        if (result.isFailure && lastSuccessfulResponse.get() <= startedAt) markDisconnected()
        result
    }

    suspend fun awaitConnected(timeoutMs: Long = 15_000L): Boolean {
        if (_state.value == ServerConnection.CONNECTED) return true
        // On timeout withTimeoutOrNull yields null, which the == true check turns into false;
        // otherwise it probes roughly every 750 ms plus the probe's own time.
        return withTimeoutOrNull(timeoutMs) {
            if (_state.value == ServerConnection.CONNECTED) return@withTimeoutOrNull true
            checkServer()
            while (_state.value != ServerConnection.CONNECTED) {
                delay(750L)
                if (_state.value == ServerConnection.CONNECTED) return@withTimeoutOrNull true
                checkServer()
            }
            true
        } == true
    }

    fun markConnected() {
        lastSuccessfulResponse.set(System.nanoTime())
        _state.value = ServerConnection.CONNECTED
    }

    fun markDisconnected() {
        _state.value = ServerConnection.DISCONNECTED
    }

    fun recordRequest(diagnostic: ApiRequestDiagnostic) {
        _lastRequest.value = diagnostic
    }
}
