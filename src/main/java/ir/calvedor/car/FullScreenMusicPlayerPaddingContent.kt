/*
 * Renders the body of the full-screen player inside the given padding. From top to bottom it shows
 * a fixed-height art card, a row of playlist chips with edit and delete buttons for the selected
 * playlist, the scrollable list of visible songs and an optional error line. All data comes from
 * the shared music state each time it is composed. The edit and delete buttons only store the
 * chosen playlist in the two mutable holders. Chip and song rows are drawn by their own content
 * classes, which get the list and an index.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * editPlaylist and deletePlaylist are only written here, never read or cleared.
 */
internal class FullScreenMusicPlayerPaddingContent(
    private val music: State<MusicUiState>,
    private val vm: MusicPlayerViewModel,
    private val editPlaylist: MutableState<LocalPlaylist?>,
    private val deletePlaylist: MutableState<LocalPlaylist?>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The scaffold padding is applied before fillMaxSize and the fixed 16/12 dp margin, so the
        // margin sits inside the insets.
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            Card(
                modifier = Modifier.fillMaxWidth().height(178.dp),
                shape = RoundedCornerShape(28.dp),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
            ) {
                FullScreenMusicPlayerArt(music, vm)
            }
            Row(
                modifier = Modifier.fillMaxWidth().height(54.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the chips the width left over after the two icon buttons, and
                // they scroll sideways when they overflow.
                LazyRow(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    val playlists = music().playlists
                    // Playlist names are the lazy-list keys, so two playlists with the same name
                    // would give duplicate keys, which Compose rejects at runtime.
                    items(playlists.size, key = { playlists[it].name }) { index ->
                        PlaylistChipItemContent(playlists, vm, music).invoke(this, index)
                    }
                }
                // The selection is matched by name: with playlists A and B and selectedPlaylist B,
                // B is found, while a name that matches none hides both buttons.
                val selected = music().playlists.firstOrNull { it.name == music().selectedPlaylist }
                if (selected != null) {
                    IconButton(onClick = { editPlaylist.value = selected }) {
                        Icon(Icons.Default.Edit, contentDescription = null)
                    }
                    IconButton(onClick = { deletePlaylist.value = selected }) {
                        Icon(Icons.Default.Delete, contentDescription = null)
                    }
                }
            }
            // weight(1f) gives the song list the height left after the card, the chip row and any
            // error text, so the error stays visible below it.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(bottom = 8.dp)
            ) {
                val visibleSongs = music().visibleSongs
                items(
                    visibleSongs.size,
                    key = { visibleSongs[it].id }) { index ->
                    SongItemContent(visibleSongs, vm, music).invoke(this, index)
                }
            }
            val error = music().error
            if (error != null) {
                Text(error, color = MaterialTheme.colorScheme.error)
            }
        }
    }

    /**
     * Reading value during composition subscribes this content, so a new MusicUiState triggers
     * recomposition.
     */
    private fun music():MusicUiState = music.value
}
