/*
 * Draws the inside of a row-shaped control: a music note icon, then, if showSongTitle is set, the
 * current song's title. The title comes from the observed music state, so it follows song changes
 * on recomposition.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class PlaybackTitleButtonContent(
    private val showSongTitle: Boolean,
    private val music: State<MusicUiState>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(
            imageVector = Icons.Rounded.MusicNote,
            contentDescription = "باز کردن پخش\u200cکننده موسیقی"
        )
        // showSongTitle is fixed at construction, so each instance always shows or always omits
        // the title.
        if (showSongTitle) {
            // Adds a 6 dp gap only when a title follows the icon.
            Spacer(modifier = Modifier.width(6.dp))
            // Falls back to a fixed label when no song is set; titles wider than 180 dp stay on
            // one line and end in an ellipsis.
            Text(
                text = music.value.currentSong?.title ?: "موسیقی",
                modifier = Modifier.widthIn(max = 180.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
