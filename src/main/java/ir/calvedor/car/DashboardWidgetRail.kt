package ir.calvedor.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.calvedor.car.data.ServerConnection
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The widgets beside the pages on wide screens: the clock with the Persian date, the connection
 * and the music, each shown when its DashboardWidgetVisibility flag is on.
 */
@Composable
internal fun DashboardWidgetRail(
    vm: CarViewModel,
    uiState: State<CarUiState>,
    musicVm: MusicPlayerViewModel,
    widgets: DashboardWidgetVisibility,
    showMusicPlayer: MutableState<Boolean>,
    showFmRadio: Boolean,
    drivingMode: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(modifier.width(220.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (widgets.clock) {
            var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
            // Ticks at each minute's start.
            LaunchedEffect(Unit) {
                while (true) {
                    delay(60_000 - now % 60_000)
                    now = System.currentTimeMillis()
                }
            }
            val calendar = Calendar.getInstance().apply { timeInMillis = now }
            Card(Modifier.fillMaxWidth().height(120.dp)) {
                with(
                    ClockCardContent(
                        hero = false,
                        time = SimpleDateFormat("HH:mm", Locale.US).format(Date(now)).toPersianDigits(),
                        date = PersianDate.today(calendar).display().toPersianDigits(),
                    ),
                ) { this@Card.invoke() }
            }
        }
        if (widgets.connection) {
            val state = uiState.value
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("اتصال", fontWeight = FontWeight.Bold)
                    Text(
                        if (state.connection == ServerConnection.CONNECTED) "سرور: متصل" else "سرور: قطع",
                        color = if (state.connection == ServerConnection.CONNECTED) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    )
                    Text(
                        when {
                            state.deviceConnectivity.wifi -> "شبکه: Wi-Fi"
                            state.deviceConnectivity.cellular -> "شبکه: داده همراه"
                            else -> "شبکه: ندارد"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text("راننده: ${state.activeDriver}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        if (widgets.music) {
            Card(Modifier.fillMaxWidth()) {
                MusicPanel(musicVm, showFmRadio, drivingMode) { showMusicPlayer.value = true }
            }
        }
    }
}
