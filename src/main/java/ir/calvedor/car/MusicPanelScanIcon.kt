package ir.calvedor.car

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun MusicPanelScanIcon(music: State<MusicUiState>) {
    // Reading music.value here recomposes on scanning changes; a 22 dp spinner then takes the
    // refresh icon's place.
    if (music.value.scanning) {
        CircularProgressIndicator(
            strokeWidth = 2.dp,
            modifier = Modifier.size(22.dp),
        )
    } else {
        Icon(Icons.Rounded.Refresh, contentDescription = "اسکن حافظه")
    }
}
