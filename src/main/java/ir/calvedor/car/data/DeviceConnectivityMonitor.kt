/*
 * Tracks the device's connectivity and publishes it as a StateFlow of DeviceConnectivity
 * snapshots. readState rebuilds each snapshot from scratch. Rebuilds are triggered by network
 * callbacks and by a two-second poll on the main looper that init starts. The poll and the
 * callback keep running until close stops them. awaitValidatedNetwork suspends on the flow until a
 * snapshot reports validated or its timeout passes.
 */
package ir.calvedor.car.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class DeviceConnectivityMonitor(
    context: Context
) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    private val wifiManager = context.applicationContext.getSystemService(WifiManager::class.java)
    private val telephony = context.getSystemService(TelephonyManager::class.java)
    private val handler = Handler(Looper.getMainLooper())

    // Re-reads the connectivity state every two seconds.
    private val refresh = object : Runnable {
        override fun run() {
            update()
            // The runnable reschedules itself, so polling only stops when close removes it from
            // the handler.
            handler.postDelayed(this, 2_000L)
        }
    }
    /**
     * Property initializers run in declaration order, so manager, wifiManager and telephony must
     * stay above this line, because readState reads them here.
     */
    private val _state = MutableStateFlow(readState())
    val state: StateFlow<DeviceConnectivity> = _state.asStateFlow()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = update()

        override fun onLost(network: Network) {
            // The lost network may still be listed by allNetworks, so readState is told to skip it
            // rather than calling update.
            _state.value = readState(lostNetwork = network)
        }

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities
        ) = update()

        override fun onLosing(network: Network, maxMsToLive: Int) = update()
    }

    /**
     * This is false when manager is null or registration throws, and close only unregisters when
     * it is true.
     */
    private var registered = runCatching {
        manager?.registerNetworkCallback(NetworkRequest.Builder().build(), callback)
        manager != null
    }.getOrDefault(false)

    init {
        update()
        handler.postDelayed(refresh, 2_000L)
    }

    fun close() {
        handler.removeCallbacks(refresh)
        // Resetting registered afterwards makes a second close skip unregistering.
        if (registered) runCatching { manager?.unregisterNetworkCallback(callback) }
        registered = false
    }

    private fun update() {
        _state.value = readState()
    }

    private fun readState(lostNetwork: Network? = null): DeviceConnectivity {
        val networks = runCatching { manager?.allNetworks?.toList().orEmpty() }.getOrDefault(emptyList())

        val wifiRadioEnabled = runCatching { wifiManager?.isWifiEnabled == true }.getOrDefault(false)

        var wifi = false
        var cellular = false
        var hasSim = false
        var validated = false
        var wifiValidated = false

        for (network in networks) {
            if (network == lostNetwork) continue

            // A network whose capabilities are null, or whose lookup throws, contributes nothing
            // to the snapshot.
            val capabilities = runCatching { manager?.getNetworkCapabilities(network) }.getOrNull()
                ?: continue

            val isInternetValidated =
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

            // Wi-Fi counts only if the transport is Wi-Fi without VPN, the radio is enabled, and
            // the legacy NetworkInfo reports connected. Any exception makes it false.
            val isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN).not() &&
                wifiRadioEnabled &&
                runCatching {
                    @Suppress("DEPRECATION")
                    manager?.getNetworkInfo(network)?.isConnected == true
                }.getOrDefault(false)

            if (isWifi) wifi = true
            // wifiValidated is Wi-Fi only, while validated accepts any transport. For example,
            // validated cellular alone gives validated true and wifiValidated false.
            if (isWifi && isInternetValidated) wifiValidated = true

            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                cellular = true
            }
            if (isInternetValidated) {
                validated = true
            }
        }

        val simState = runCatching { telephony?.simState }.getOrNull()
        // A null, absent or unknown SIM state means no SIM. Every other state counts, including
        // one that needs a PIN.
        hasSim = simState != null &&
            simState != TelephonyManager.SIM_STATE_ABSENT &&
            simState != TelephonyManager.SIM_STATE_UNKNOWN

        return DeviceConnectivity(
            wifi,
            cellular,
            hasSim,
            validated,
            wifiValidated
        )
    }

    suspend fun awaitValidatedNetwork(timeoutMillis: Long = 6_000L): Boolean {
        // This returns immediately when the current snapshot is already validated, so no timeout
        // is started.
        if (_state.value.validated) return true
        // Returns false when no validated network appears within the timeout, six seconds by
        // default.
        return withTimeoutOrNull(timeoutMillis) {
            // first suspends until a later snapshot has validated true. The timeout cancels it and
            // yields null, which compares unequal to true.
            state.first { it.validated }
            true
        } == true
    }
}
