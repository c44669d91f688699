/*
 * Builds one full-width row with the server state, the network icon and an optional network label,
 * a spacer, and then the optional voice and music buttons. The row measures its own width into
 * widthPx, and that width decides whether the network label fits. The voice button starts system
 * speech recognition in Persian and hands the first result to the view model. The music button
 * only sets the caller-owned showMusicPlayer state to true.
 */
package ir.calvedor.car

import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.SignalCellularAlt
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.calvedor.car.data.ServerConnection

/**
 * The bar above the pages: server and network state, the Persian voice-command button and the
 * music player button. Narrower than minHomeWidthPx, the network label is left out.
 */
@Composable
internal fun ConnectionSettingsBar(
    uiState: State<CarUiState>,
    vm: CarViewModel,
    minHomeWidthPx: Int,
    showMusicPlayer: MutableState<Boolean>,
    drivingMode: Boolean,
    voiceButtonVisible: Boolean,
) {
    val context = LocalContext.current
    // widthPx starts at minHomeWidthPx, so the label is shown before the first measurement.
    // onSizeChanged then replaces it with the real width, and the row recomposes.
    var widthPx by remember { mutableIntStateOf(minHomeWidthPx) }
    // uiState.value is read during composition, so any change to the UI state recomposes the bar.
    val state = uiState.value
    // Only CONNECTED counts as connected. Every other ServerConnection value shows the cloud-off
    // icon and the disconnected text.
    val connected = state.connection == ServerConnection.CONNECTED
    // The recognizer's best result goes to the view model; a sentence that names no port or no
    // command is reported.
    val voiceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            ?: return@rememberLauncherForActivityResult
        // This line is reached only when the recognizer returned at least one result. A cancelled
        // recognition or an empty list returns above without any toast.
        if (!vm.executeVoiceCommand(spoken)) {
            Toast.makeText(context, "فرمانی برای «$spoken» پیدا نشد", Toast.LENGTH_LONG).show()
        }
    }
    // onSizeChanged comes before padding, so the width it records is the bar's full outer width,
    // padding included.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .onSizeChanged { widthPx = it.width }
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (connected) Icons.Rounded.Cloud else Icons.Rounded.CloudOff,
            contentDescription = null,
            tint = if (connected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            modifier = Modifier.size(20.dp),
        )
        Text(
            if (connected) "متصل به سرور" else "ارتباط با سرور قطع است",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )
        val connectivity = state.deviceConnectivity
        // When both transports are up, the Wi-Fi icon wins over cellular.
        Icon(
            when {
                connectivity.wifi -> Icons.Rounded.Wifi
                connectivity.cellular -> Icons.Rounded.SignalCellularAlt
                else -> Icons.Rounded.WifiOff
            },
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        // The label is hidden only after a measurement narrower than minHomeWidthPx. The icons
        // stay in every case.
        if (widthPx >= minHomeWidthPx) {
            Text(
                when {
                    !connectivity.wifi && !connectivity.cellular -> "بدون شبکه"
                    !connectivity.validated -> "شبکه بدون اینترنت"
                    connectivity.wifi -> "Wi-Fi"
                    else -> "داده همراه"
                },
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The weighted spacer pushes the voice and music buttons to the far end of the row.
        Spacer(Modifier.weight(1f))
        if (voiceButtonVisible) {
            // The intent asks for free-form recognition in fa-IR and shows a prompt with an
            // example phrase.
            IconButton(onClick = {
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR")
                    .putExtra(RecognizerIntent.EXTRA_PROMPT, "فرمان را بگویید، مثلاً «پورت ۱ را روشن کن»")
                try {
                    // launch throws ActivityNotFoundException when no installed activity handles
                    // the recognize action. That case is caught and shown as a toast instead of
                    // crashing.
                    voiceLauncher.launch(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "سرویس تشخیص گفتار فارسی در دسترس نیست", Toast.LENGTH_LONG).show()
                }
            }) {
                Icon(Icons.Rounded.Mic, contentDescription = "فرمان صوتی")
            }
        }
        // Music player can't be opened while driving mode is on.
        if (!drivingMode) {
            // Only opening happens here. Closing the player is up to whoever reads and resets the
            // shared state.
            IconButton(onClick = { showMusicPlayer.value = true }) {
                Icon(Icons.Rounded.LibraryMusic, contentDescription = "پخش موسیقی")
            }
        }
    }
}
