package ir.calvedor.car

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import ir.calvedor.car.data.DeviceConnectivity
import ir.calvedor.car.data.ServerConnection
import ir.calvedor.car.data.UserProfile

// Re-runs the connection status composable with its captured arguments when its scope recomposes.
class ConnectionStatusContent(
    @JvmField val title: String,
    @JvmField val subtitle: String,
    @JvmField val isConnected: Boolean,
    @JvmField val connection: ServerConnection,
    @JvmField val connectivity: DeviceConnectivity,
    @JvmField val profile: UserProfile,
    @JvmField val isLoggedIn: Boolean,
    @JvmField val showDetails: Boolean,
    @JvmField val onConnect: () -> Unit,
    @JvmField val onDisconnect: () -> Unit,
    @JvmField val onLogin: () -> Unit,
    @JvmField val onLogout: () -> Unit,
    @JvmField val isBusy: Boolean,
    @JvmField val content: @Composable () -> Unit,
    @JvmField val changedFlags: Int,
    @JvmField val changedFlags1: Int,
    @JvmField val defaultFlags: Int
) : (Composer, Int) -> Unit {
    /**
     * Compose passes its own changed value on each recomposition. The flags captured at the first
     * call go along with it unchanged, so each flag Int must stay paired with the same argument
     * list. onConnect, onDisconnect, onLogin and onLogout are forwarded as the same instances, and
     * content is replayed rather than rebuilt.
     */
    override fun invoke(composer: Composer, changed: Int) = recomposeConnectionStatus(
        title = title,
        subtitle = subtitle,
        isConnected = isConnected,
        connection = connection,
        connectivity = connectivity,
        profile = profile,
        isLoggedIn = isLoggedIn,
        showDetails = showDetails,
        onConnect = onConnect,
        onDisconnect = onDisconnect,
        onLogin = onLogin,
        onLogout = onLogout,
        isBusy = isBusy,
        content = content,
        changedFlags = changedFlags,
        changedFlags1 = changedFlags1,
        defaultFlags = defaultFlags,
        composer = composer,
        changed = changed
    )
}
