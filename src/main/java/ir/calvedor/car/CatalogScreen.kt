/*
 * Lays out each catalog page as one full-screen column: a header row, a progress bar only while
 * loading, and then the caller's content, which gets all the remaining height. The header's
 * contents are chosen from the parameters. ConnectionLabel picks its icon, text and colour from
 * the server connection and the device's networks. ProfilePhoto loads the driver's picture by URL
 * through one shared OkHttpClient and keeps each loaded bitmap in a process-wide map. Every
 * ProfilePhoto on every page reads that map, so a photo fetched once is shown straight away
 * everywhere after that.
 */
package ir.calvedor.car

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.DashboardCustomize
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ir.calvedor.car.data.DeviceConnectivity
import ir.calvedor.car.data.ServerConnection
import ir.calvedor.car.data.UserProfile
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Page frame shared by the organization, events, ports and dashboard pages: a header with the
 * optional back button, title and subtitle, connection state, the user's photo and name (when
 * showUserProfile), the optional customize button, lock and settings; a progress bar while
 * loading; then the page content.
 */
@Composable
internal fun CatalogScreen(
    title: String,
    subtitle: String,
    loading: Boolean,
    connection: ServerConnection,
    connectivity: DeviceConnectivity,
    profile: UserProfile,
    showUserProfile: Boolean,
    showBack: Boolean,
    onBack: () -> Unit,
    onLock: () -> Unit,
    onSettings: () -> Unit,
    onCustomize: (() -> Unit)? = null,
    fullArtwork: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The content Box below has weight 1f, so it takes whatever height the header and the optional
    // progress bar leave. When loading turns on, the content shrinks rather than being pushed off
    // the screen.
    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                // Over the full artwork the header gets a translucent backing so it stays legible.
                .then(if (fullArtwork) Modifier.background(MaterialTheme.colorScheme.surface.copy(alpha = .72f)) else Modifier)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (showBack) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "بازگشت")
                }
            }
            // Weight 1f lets the title column absorb the spare width. With one line and an
            // ellipsis, a long title or subtitle is cut short instead of crowding out the icons to
            // its right.
            Column(Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The connection label is always shown, whichever optional pieces are hidden.
            ConnectionLabel(connection, connectivity)
            // Both conditions must hold, so a blank full name hides the photo as well as the name,
            // even when showUserProfile is true.
            if (showUserProfile && profile.fullName.isNotBlank()) {
                ProfilePhoto(profile.photoUrl)
                Text(profile.fullName, style = MaterialTheme.typography.titleSmall, maxLines = 1)
            }
            // onCustomize defaults to null, so only callers that pass a callback get the customize
            // button.
            if (onCustomize != null) {
                IconButton(onClick = onCustomize) {
                    Icon(Icons.Rounded.DashboardCustomize, "چیدمان داشبورد")
                }
            }
            IconButton(onClick = onLock) {
                Icon(Icons.Rounded.Lock, "قفل")
            }
            IconButton(onClick = onSettings) {
                Icon(Icons.Rounded.Settings, "تنظیمات")
            }
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        Box(Modifier.fillMaxWidth().weight(1f)) {
            content()
        }
    }
}

/** Server state, or the missing network when the device has none. */
@Composable
private fun ConnectionLabel(connection: ServerConnection, connectivity: DeviceConnectivity) {
    // The branches are checked in order, so CONNECTED wins even when the device reports no
    // network. For example, a disconnected server with Wi-Fi on falls through to the cloud-off
    // case, but with neither Wi-Fi nor cellular it shows the no-network case.
    val (icon, text) = when {
        connection == ServerConnection.CONNECTED -> Icons.Rounded.Cloud to "متصل"
        !connectivity.wifi && !connectivity.cellular -> Icons.Rounded.WifiOff to "بدون شبکه"
        else -> Icons.Rounded.CloudOff to "قطع از سرور"
    }
    // There are only two colours: primary when connected, and error for both the no-network and
    // the server-lost cases.
    val color = if (connection == ServerConnection.CONNECTED) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Icon(icon, null, Modifier.size(20.dp), tint = color)
        Text(text, style = MaterialTheme.typography.labelLarge, color = color)
    }
}

// Photos already loaded, by URL, so each is fetched once however many pages show the bar.
private val profilePhotos = ConcurrentHashMap<String, ImageBitmap>()
/**
 * A single client is shared by every photo request instead of building one per composition.
 */
private val photoClient = OkHttpClient()

/** The driver's photo, fetched off the main thread; the account icon without one or until it has loaded. */
@Composable
private fun ProfilePhoto(url: String) {
    // The state is seeded from the map, so a cached photo appears on the first frame without the
    // account icon flashing first. Keying on url restarts the producer whenever the URL changes.
    val photo by produceState(profilePhotos[url], url) {
        // A blank URL gives null. A cached bitmap is used as is. Only a miss fetches, and it does
        // so on the IO dispatcher, off the main thread.
        value = if (url.isBlank()) null else profilePhotos[url] ?: withContext(Dispatchers.IO) {
            // Any exception from the request, a non-successful status or decoding becomes null, so
            // the account icon stays. Failures are not stored, so a later composition with the
            // same URL tries again.
            runCatching {
                // use closes the response once the body has been read, on success and on a thrown
                // error alike.
                photoClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    // The whole body stream is decoded into one bitmap. Only a successful result
                    // reaches onSuccess and is written to the map.
                    BitmapFactory.decodeStream(response.body!!.byteStream()).asImageBitmap()
                }
            }.onSuccess { profilePhotos[url] = it }.getOrNull()
        }
    }
    // The photo is cropped to fill a 32dp circle. While the photo is null, the account icon is
    // drawn in the primary colour instead.
    photo?.let { Image(it, "تصویر راننده", Modifier.size(32.dp).clip(CircleShape), contentScale = ContentScale.Crop) }
        ?: Icon(Icons.Rounded.AccountCircle, null, tint = MaterialTheme.colorScheme.primary)
}
