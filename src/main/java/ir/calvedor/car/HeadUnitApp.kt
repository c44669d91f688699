package ir.calvedor.car

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.calvedor.car.data.ServerConnection
import kotlinx.coroutines.delay

/**
 * The page area below the connection bar: a BoxWithConstraints whose content (CarBoxContent) shows
 * the PIN screen, the welcome overlay or the animated pages, with the view model's short messages
 * shown over it for a few seconds.
 */
@Composable
internal fun HeadUnitApp(
    uiState: State<CarUiState>,
    vm: CarViewModel,
    minHomeWidthPx: Int,
    comfortableDashboardCards: MutableState<Boolean>,
    dashboardWidgets: MutableState<DashboardWidgetVisibility>,
    content: CarBoxContent,
) {
    Box(Modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            content(this)
        }
        val message = uiState.value.message
        if (message != null) {
            LaunchedEffect(message) {
                delay(3_000)
                vm.dismissMessage()
            }
            Snackbar(Modifier.align(Alignment.BottomCenter).padding(16.dp)) { Text(message) }
        }
        // Port artwork downloads are retried, and the port icon types looked up again, when the
        // server is reachable again and on every resume.
        PortArtworkRefreshEffect(uiState.value.connection == ServerConnection.CONNECTED, vm::refreshPortArtwork)
    }
}
