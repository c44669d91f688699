/*
 * Renders one song row in a lazy list as a rounded, clickable surface that runs a play action for
 * that song when tapped. The row is highlighted when its id matches the current song's id. It then
 * uses the primary container color and a higher shadow. SongListItem draws the row's inner content
 * and gets the same highlight flag and state.
 */
package ir.calvedor.car

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SongItemContent(
    val songs: List<LocalSong>,
    val vm: MusicPlayerViewModel,
    val musicState: State<MusicUiState>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val song = songs[index]
        val playerState = musicState.value
        val isCurrent = playerState.currentSong?.id == song.id
        val modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClick = remember(vm, song) {
                    SongPlayAction(vm, song)
                }
            )

        val containerColor = if (isCurrent) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            MaterialTheme.colorScheme.surface
        }
        // The current row gets a 4.dp shadow and every other row gets 1.dp. Tonal elevation stays
        // 0.dp, so the fill color comes only from containerColor.
        val elevation = if (isCurrent) 4.dp else 1.dp
        Surface(
            modifier,
            shape = RoundedCornerShape(18.dp),
            color = containerColor,
            tonalElevation = 0.dp,
            shadowElevation = elevation,
            border = null,
        ) {
            SongListItem(
                isCurrent,
                vm,
                song,
                musicState
            )()
        }
    }
}
