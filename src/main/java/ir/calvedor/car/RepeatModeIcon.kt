/*
 * Draws the repeat-mode control glyph, picking both icon and tint from the shared state's
 * repeatMode on each composition.
 */
package ir.calvedor.car

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

internal class RepeatModeIcon(private val musicState: State<MusicUiState>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only mode 1 switches to RepeatOne and every other value shows Repeat, while the tint
        // stays white only for 0, so mode 2 draws Repeat in the accent color.
        Icon(
            // Repeat mode 1 repeats the current song, 0 means repeat is off
            imageVector = if (musicState.value.repeatMode == 1) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
            contentDescription = "حالت تکرار",
            tint = if (musicState.value.repeatMode == 0) Color.White else Color(0xFF55E2C0),
        )
    }
}
