/*
 * Draws one icon that shows pause while music is playing and play otherwise, with a content
 * description that switches along with it.
 */
package ir.calvedor.car

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class PlayPauseIconContent(
    private val music: State<MusicUiState>
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (music.value.isPlaying) {
                Icons.Rounded.Pause
            } else {
                Icons.Rounded.PlayArrow
            },
            contentDescription = if (music.value.isPlaying) {
                "توقف موسیقی"
            } else {
                "پخش موسیقی"
            }
        )
    }
}
