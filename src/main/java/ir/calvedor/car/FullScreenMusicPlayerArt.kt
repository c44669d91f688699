package ir.calvedor.car

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The now-playing card of the full-screen player on a dark teal gradient: the visualizer tile (a
 * tap switches to the next visualizer mode), the song's title, artist and progress, and the
 * playback controls.
 */
@Composable
internal fun FullScreenMusicPlayerArt(music: State<MusicUiState>, vm: MusicPlayerViewModel) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(Color(0xFF0B3B3A), Color(0xFF10263A))))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(
            modifier = Modifier
                .size(120.dp)
                .clickable(onClick = vm::cycleVisualizer),
            shape = RoundedCornerShape(24.dp),
            color = Color.White.copy(alpha = 0.08f),
        ) {
            Box(contentAlignment = Alignment.Center) {
                FullScreenMusicPlayerEqualizerContent(music).invoke()
            }
        }
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = music.value.currentSong?.title ?: "آهنگی انتخاب نشده",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = music.value.currentSong?.artist.orEmpty(),
                color = Color(0xFFD2E7E7),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            PlayerProgressContent(vm, music).invoke()
        }
        Spacer(Modifier.width(12.dp))
        PlayerControlsRow(vm, music)
    }
}
