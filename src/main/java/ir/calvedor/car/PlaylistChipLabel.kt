package ir.calvedor.car

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The chip text: the playlist name on one line.
 */
internal class PlaylistChipLabel(private val playlist: LocalPlaylist) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(playlist.name, maxLines = 1)
    }
}
