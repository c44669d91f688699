/*
 * Lays out the player's transport controls in one vertically centered row. Each button forwards
 * its click to a view model method, and each icon is built from the shared UI state: previous,
 * repeat, play/pause, shuffle, next.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Takes the State holder rather than its current value and passes it on to every icon builder.
 */
@Composable
internal fun PlayerControlsRow(
    model: MusicPlayerViewModel,
    state: State<MusicUiState>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = model::previous) {
            PreviousIcon(state)
        }
        // RepeatModeIcon(state) returns a value that is then invoked. Its 0x33FFFFFF container is
        // white at alpha 51 of 255, about 20 percent.
        FilledTonalIconButton(
            onClick = model::cycleRepeatMode,
            modifier = Modifier.size(48.dp),
            colors = IconButtonDefaults.filledTonalIconButtonColors(
                containerColor = Color(0x33FFFFFF),
                contentColor = Color.White
            )
        ) { RepeatModeIcon(state)() }
        // The two 7 dp spacers sit only beside the 62 dp play/pause button.
        Spacer(Modifier.width(7.dp))
        FilledIconButton(
            onClick = model::playPause,
            modifier = Modifier.size(62.dp),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = Color(0xFF12A886),
                contentColor = Color.White
            )
        ) {
            PlayPauseIcon(state)()
        }
        Spacer(Modifier.width(7.dp))
        FilledTonalIconButton(
            onClick = model::toggleShuffle,
            modifier = Modifier.size(48.dp),
            colors = IconButtonDefaults.filledTonalIconButtonColors(
                containerColor = Color(0x33FFFFFF),
                contentColor = Color.White
            )
        ) { ShuffleToggleIcon(state)() }
        // Mirrors the previous button at the far end, with no custom colors.
        IconButton(onClick = model::next) {
            NextIcon(state)
        }
    }
}
