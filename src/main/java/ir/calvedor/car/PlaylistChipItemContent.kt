/*
 * Renders one playlist in a lazy list as a filter chip. The chip shows as selected when the player
 * state's selected playlist name equals this playlist's name, and clicking it runs a select action
 * for that playlist.
 */
package ir.calvedor.car

import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.foundation.lazy.LazyItemScope

internal class PlaylistChipItemContent(
    val playlists: List<LocalPlaylist>,
    val vm: MusicPlayerViewModel,
    val musicState: State<MusicUiState>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val playlist = playlists[index]
        // Reading the state's value during composition means this item recomposes whenever the
        // player state changes.
        val playerState = musicState.value
        val isSelected = playerState.selectedPlaylist == playlist.name
        // Keyed on vm and playlist, so the click action is rebuilt only when either changes, not
        // on every state-driven recomposition.
        val onSelect = remember(vm, playlist) {
            PlaylistSelectAction(vm, playlist)
        }
        FilterChip(
            selected = isSelected,
            onClick = onSelect,
            label = { PlaylistChipLabel(playlist)() }
        )
    }
}
