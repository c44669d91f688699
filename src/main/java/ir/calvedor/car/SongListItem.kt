/*
 * Draws one row of a song list: an icon tile, the song's title and artist, a favorite toggle and
 * the formatted duration. An instance holds its inputs and is drawn by calling it as a composable
 * function. Selection changes the tile's icon and colors. The heart shows whether the song's id is
 * in the shared music state's favorite ids, and tapping it passes the song to the view model to
 * toggle.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Selected and song are fixed when the instance is built, so a change in selection needs a new
 * instance; only the favorite state is read live through musicState.
 */
internal class SongListItem(
    val selected: Boolean,
    val vm: MusicPlayerViewModel,
    val song: LocalSong,
    val musicState: State<MusicUiState>,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 66.dp)
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                modifier = Modifier.size(42.dp),
                shape = RoundedCornerShape(13.dp),
                color = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Icon(
                    if (selected) Icons.Rounded.GraphicEq else Icons.Rounded.MusicNote,
                    contentDescription = null,
                    modifier = Modifier.padding(10.dp),
                    tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column all the width left after the tile, spacer, heart
            // button and duration, so long titles are cut to one line instead of pushing those
            // out.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(
                    text = song.title,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                Text(
                    text = song.artist,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
            IconButton(onClick = { vm.toggleFavoriteSong(song)}) {
                // Reading musicState.value here subscribes this content to the state, so the heart
                // redraws when favoriteSongIds gains or loses this song's id.
                val liked: Boolean = musicState.value.favoriteSongIds.contains(song.id)
                Icon(
                    if (liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    contentDescription = "علاقه‌مندی",
                    tint = if (liked) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The duration text has no fixed width, so a longer duration takes space from the
            // title column.
            Text(
                text = formatMusicTime(song.duration),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
