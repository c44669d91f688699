/*
 * Draws the play/pause button glyph from shared music state, reading isPlaying during composition
 * so a change to that state redraws the icon.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PlayPauseIcon(private val musicState: State<MusicUiState>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Shows Pause while isPlaying is true and PlayArrow otherwise, fixed at a 34dp square.
        Icon(
            imageVector = if (musicState.value.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
            contentDescription = "پخش یا توقف",
            modifier = Modifier.size(34.dp),
        )
    }
}
