/*
 * Shows per-port artwork, drawing a bitmap supplied by a shared artwork store and keeping it
 * current as the store changes. A refresh effect asks the store to retry when connectivity returns
 * and on every resume, also calling the caller's type refresh. The image derives a key from the
 * port and whether the theme background is dark, then watches that key's file while the screen is
 * started. A vector icon chosen by the port's type string serves as a fallback.
 */
package ir.calvedor.car

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Air
import androidx.compose.material.icons.rounded.Curtains
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.DoorFront
import androidx.compose.material.icons.rounded.Garage
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Power
import androidx.compose.material.icons.rounded.Thermostat
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material.icons.rounded.Yard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import ir.calvedor.car.data.Port
import ir.calvedor.car.data.PortArtworkCatalog
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Composable
fun PortArtworkRefreshEffect(
    online: Boolean,
    refreshTypes: () -> Unit,
) {
    val context = LocalContext.current
    val runtime = remember { PortArtworkRuntime.get(context) }
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Lets the long-lived observer call the newest lambda rather than the one captured first.
    val currentRefreshTypes = rememberUpdatedState(refreshTypes)
    // Reruns only when online changes, so going offline does nothing.
    LaunchedEffect(online) {
        if (online) runtime.retry()
    }
    // Refresh types and retry artwork downloads whenever the screen resumes
    DisposableEffect(owner, runtime) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                currentRefreshTypes.value()
                // The observer callback is not a coroutine, so retry is launched in the
                // composition scope.
                scope.launch { runtime.retry() }
            }
        }
        owner.lifecycle.addObserver(observer)
        // Removing the observer when owner or runtime change prevents duplicate retries.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
}

@Composable
fun PortArtworkImage(
    port: Port,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
    alignment: Alignment = Alignment.Center,
) {
    val context = LocalContext.current
    val runtime = remember { PortArtworkRuntime.get(context) }
    val owner = LocalLifecycleOwner.current
    // A background luminance of about 0.02, say, counts as dark, so a theme switch changes the
    // key.
    val dark = MaterialTheme.colorScheme.background.luminance() < .5f
    val key = PortArtworkCatalog.key(port, dark)
    // Keyed state makes a new port or theme start empty instead of showing the old bitmap.
    val bitmap = remember(key) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(key, owner, runtime) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Each revision cancels the current watch and subscribes afresh; collection pauses
            // below STARTED.
            runtime.revisions.collectLatest {
                // Decode failures are ignored, keeping the last good bitmap.
                runtime.store.watch(key).collect { file ->
                    runCatching { runtime.bitmap(file) }.getOrNull()?.let { bitmap.value = it }
                }
            }
        }
    }
    // Nothing is drawn until a bitmap has decoded.
    bitmap.value?.let {
        Image(it.asImageBitmap(), null, modifier, alignment = alignment, contentScale = scale)
    }
}

@Composable
fun PortArtworkIcon(port: Port, modifier: Modifier = Modifier) {
    // Any unmatched type falls back to the generic devices icon.
    val icon = when (PortArtworkCatalog.type(port)) {
        "light" -> Icons.Rounded.Lightbulb
        "lock" -> Icons.Rounded.Lock
        "curtain" -> Icons.Rounded.Curtains
        "fan" -> Icons.Rounded.Air
        "heat" -> Icons.Rounded.Thermostat
        "water" -> Icons.Rounded.WaterDrop
        "garage" -> Icons.Rounded.Garage
        "door" -> Icons.Rounded.DoorFront
        "garden" -> Icons.Rounded.Yard
        "socket" -> Icons.Rounded.Power
        "camera" -> Icons.Rounded.Videocam
        else -> Icons.Rounded.Devices
    }
    Icon(icon, null, modifier, tint = MaterialTheme.colorScheme.primary)
}
