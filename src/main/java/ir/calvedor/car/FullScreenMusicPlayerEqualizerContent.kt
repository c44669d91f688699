/*
 * Draws the player's visualizer slot from the current MusicUiState, choosing an animated equalizer
 * or a static icon each time it composes. Reading musicState.value inside invoke makes any change
 * to the mode or to the playback flag recompose it.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class FullScreenMusicPlayerEqualizerContent(
    private val musicState: State<MusicUiState>,
) {
    @Composable
    fun invoke() {
                // Any mode above zero picks the animated view and passes the mode through to it;
                // zero or below falls to the icon.
                if (musicState.value.visualizerMode > 0) {
                    AnimatedEqualizer(
                        musicState.value.visualizerMode,
                        musicState.value.isPlaying,
                        Modifier
                            .fillMaxSize()
                            .padding(10.dp)
                    )
                } else {
                    // With mode 0 the icon still follows playback: GraphicEq while playing,
                    // MusicNote when paused, always in the same fixed tint.
                    Icon(
                        imageVector = if (musicState.value.isPlaying) Icons.Rounded.GraphicEq else Icons.Rounded.MusicNote,
                        contentDescription = null,
                        modifier = Modifier.padding(23.dp),
                        tint = Color(0xFF55E2C0)
                    )
                }

    }
}
