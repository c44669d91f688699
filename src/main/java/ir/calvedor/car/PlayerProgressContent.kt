/*
 * Renders a seek slider with elapsed and total time labels below it, all read from one shared
 * MusicUiState, and sends slider moves to the view model's seekTo.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal class PlayerProgressContent(
    private val vm: MusicPlayerViewModel,
    private val musicState: State<MusicUiState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Position is capped at duration so the slider value never passes the range end: position
        // 5000 with duration 4000 yields 4000f.
        val current = musicState.value.position.coerceAtMost(musicState.value.duration).toFloat()
        // The range end is at least 1 so a zero duration still gives a non-empty range: duration 0
        // becomes 0f..1f.
        val maxTime = musicState.value.duration.coerceAtLeast(1L).toFloat()
        // The change lambda is remembered per vm so recompositions reuse it, float positions are
        // truncated to Long, and input is accepted only while a song is loaded.
        Slider(
            value = current,
            onValueChange = remember(vm) { { position -> vm.seekTo(position.toLong()) } },
            modifier = Modifier.fillMaxWidth(),
            valueRange = 0f..maxTime,
            enabled = musicState.value.currentSong != null,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // This label uses the raw position, not the capped one, so it can read past the total.
            Text(
                text = formatMusicTime(musicState.value.position),
                color = Color(0xFFD2E7E7),
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                text = formatMusicTime(musicState.value.duration),
                color = Color(0xFFD2E7E7),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
