package ir.calvedor.car

import androidx.compose.runtime.Composer
import ir.calvedor.car.data.DeviceConnectivity
import ir.calvedor.car.data.ServerConnection
import ir.calvedor.car.data.UserProfile

// Re-runs the connection details composable with its captured arguments when its scope recomposes.
class ConnectionDetailsContent(
    @JvmField val title: String,
    @JvmField val subtitle: String,
    @JvmField val connection: ServerConnection,
    @JvmField val connectivity: DeviceConnectivity,
    @JvmField val profile: UserProfile,
    @JvmField val isLoggedIn: Boolean,
    @JvmField val isConnected: Boolean,
    @JvmField val onConnect: () -> Unit,
    @JvmField val onDisconnect: () -> Unit,
    @JvmField val onLogin: () -> Unit,
    @JvmField val onLogout: () -> Unit,
    @JvmField val isBusy: Boolean,
    @JvmField val changedFlags: Int,
    @JvmField val changedFlags1: Int,
    @JvmField val defaultFlags: Int
) : (Composer, Int) -> Unit {
    /**
     * Unlike the status variant, this one carries no content lambda. It still needs two
     * change-flag Ints plus defaultFlags, and those must stay paired with exactly this argument
     * list when fields are added, removed or reordered.
     */
    override fun invoke(composer: Composer, changed: Int) = recomposeConnectionDetails(
        title = title,
        subtitle = subtitle,
        connection = connection,
        connectivity = connectivity,
        profile = profile,
        isLoggedIn = isLoggedIn,
        isConnected = isConnected,
        onConnect = onConnect,
        onDisconnect = onDisconnect,
        onLogin = onLogin,
        onLogout = onLogout,
        isBusy = isBusy,
        changedFlags = changedFlags,
        changedFlags1 = changedFlags1,
        defaultFlags = defaultFlags,
        composer = composer,
        changed = changed
    )
}
