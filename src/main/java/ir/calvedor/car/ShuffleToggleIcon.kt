/*
 * Draws the shuffle glyph, whose shape is fixed, so only its tint reflects the shared state.
 */
package ir.calvedor.car

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

internal class ShuffleToggleIcon(private val musicState: State<MusicUiState>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The tint is the accent color while shuffle is true and white when false, read from the
        // state during composition.
        Icon(
            imageVector = Icons.Rounded.Shuffle,
            contentDescription = "پخش تصادفی",
            tint = if (musicState.value.shuffle) Color(0xFF55E2C0) else Color.White,
        )
    }
}
