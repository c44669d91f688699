package ir.calvedor.car

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

/**
 * White while a song is loaded, dimmed while none is.
 */
@Composable
internal fun NextIcon(musicState: State<MusicUiState>) {
    Icon(
        Icons.Rounded.SkipNext,
        contentDescription = "آهنگ بعدی",
        tint = if (musicState.value.currentSong != null) Color.White else Color.White.copy(alpha = 0.4f),
    )
}
