package ir.calvedor.car

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun MusicPanelControls(
    showFmRadio: Boolean,
    vm: MusicPlayerViewModel,
    foreground: Color,
    music: State<MusicUiState>,
) {
    // Vertical centring lines up the 40 dp buttons with the taller 46 dp play/pause button.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // When the FM button is hidden, the row starts with previous.
        if (showFmRadio) {
            FmRadioButton(vm = vm, modifier = Modifier.size(40.dp), tint = foreground)
        }
        FilledTonalIconButton(onClick = vm::previous, modifier = Modifier.size(40.dp)) {
            Icon(Icons.Rounded.SkipPrevious, contentDescription = "قبلی")
        }
        // Only play/pause gets 4 dp gaps; the FM button sits flush against previous.
        Spacer(Modifier.width(4.dp))
        // The icon and its description both switch on isPlaying, so they always agree.
        FilledIconButton(onClick = vm::playPause, modifier = Modifier.size(46.dp)) {
            Icon(
                if (music.value.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                contentDescription = if (music.value.isPlaying) "توقف" else "پخش",
            )
        }
        Spacer(Modifier.width(4.dp))
        FilledTonalIconButton(onClick = vm::next, modifier = Modifier.size(40.dp)) {
            Icon(Icons.Rounded.SkipNext, contentDescription = "بعدی")
        }
    }
}
