/*
 * Builds the fixed-height top bar of the full-screen music player: a close button at the start,
 * then, pushed to the far end, a title icon, a badge, a scan button, a create-playlist button, a
 * play/pause button and a settings button. Every action is handed outward: closing and settings go
 * to the given callbacks, scanning and play/pause go to the view model, and playlist creation only
 * flips createPlaylistState for other code to observe. musicState is read in composition for the
 * scanning flag, the playback flag and the visualizer mode, so each change recomposes the buttons
 * that use it.
 */
package ir.calvedor.car

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PauseCircleFilled
import androidx.compose.material.icons.rounded.PlayCircleFilled
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

internal class FullScreenMusicPlayerRowContent(
    private val onClose: () -> Unit,
    private val context: Context,
    private val permission: String,
    private val viewModel: MusicPlayerViewModel,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val openSettings: () -> Unit,
    private val musicState: State<MusicUiState>,
    private val createPlaylistState: MutableState<Boolean>
) {
    @Composable
    fun invoke() {
        // The row is 60dp tall with 10dp side padding; items begin at the start edge, and the
        // weighted spacer below decides where the rest go.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
                // The auto-mirrored forward arrow follows the ambient direction, so under the Ltr
                // wrapper it points right.
                IconButton(onClick = onClose) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Rounded.ArrowForward,
                        contentDescription = "بستن مخزن موسیقی",
                    )
                }
                // Weight 1f takes all the width left over by the fixed-size items, so everything
                // after it is packed against the end edge.
                Spacer(modifier = Modifier.weight(1f))
                // The Rtl provider reaches only this one icon; the row around it keeps the outer
                // direction.
                CompositionLocalProvider(
                    LocalLayoutDirection provides LayoutDirection.Rtl,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.MusicNote,
                        contentDescription = "MusicStore",
                        modifier = Modifier.size(28.dp),
                    )
                }
                Spacer(Modifier.width(10.dp))
                // A 40dp rounded badge in the primary container colour, with the note icon padded
                // 10dp inside it.
                Surface(
                    modifier = Modifier.size(40.dp),
                    shape = RoundedCornerShape(13.dp),
                    color = MaterialTheme.colorScheme.primaryContainer
                ) {
                    Icon(
                        imageVector = Icons.Rounded.MusicNote,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onPrimaryContainer,
                        modifier = Modifier.padding(10.dp)
                    )
                }
                // Scanning needs the permission first: hasPermission decides whether this tap
                // starts viewModel.scan() directly or asks for the permission through the
                // launcher.
                IconButton(
                    onClick = {
                        if (hasPermission(context, permission)) {
                            viewModel.scan()
                        } else {
                            // The launcher delivers its Boolean grant result to the callback it
                            // was registered with; on this path the tap itself never calls scan.
                            launcher.launch(permission)
                        }
                    },
                ) {
                    // Reading musicState here recomposes the row whenever the state changes. The
                    // content swaps between a spinner and the refresh icon as scanning flips,
                    // and the button stays clickable while scanning.
                    AnimatedContent(
                        targetState = musicState.value.scanning,
                        label = "myket-style-scan-icon",
                    ) { scanning ->
                        if (scanning) {
                            CircularProgressIndicator(
                                strokeWidth = 2.dp,
                                modifier = Modifier.size(21.dp),
                            )
                        } else {
                            Icon(Icons.Rounded.Refresh, null, modifier = Modifier.size(23.dp))
                        }
                    }
                }
                // Only sets the shared flag to true and never back to false; resetting it is left
                // to the code that reads createPlaylistState.
                FilledTonalIconButton(
                    onClick = { createPlaylistState.value = true },
                    modifier = Modifier.size(44.dp)
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Add,
                        contentDescription = "_createPlaylist",
                        modifier = Modifier
                            .padding(9.dp)
                            .size(30.dp)
                    )
                }
                // The colours track the visualizer rather than playback: any mode above zero gives
                // primaryContainer with primary content, and mode 0 gives surfaceVariant with
                // onSurfaceVariant.
                FilledTonalIconButton(
                    onClick = viewModel::playPause,
                    modifier = Modifier.size(44.dp),
                    colors = IconButtonDefaults.filledTonalIconButtonColors(
                        containerColor = if (musicState.value.visualizerMode > 0) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = if (musicState.value.visualizerMode > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                ) {
                    // Animating on isPlaying makes the icon transition between pause (while
                    // playing) and play (while paused) each time the view model flips the flag.
                    AnimatedContent(
                        targetState = musicState.value.isPlaying,
                        label = "_playOrPause"
                    ) { isPlaying ->
                        Icon(
                            imageVector = if (isPlaying) Icons.Rounded.PauseCircleFilled else Icons.Rounded.PlayCircleFilled,
                            contentDescription = "_playOrPause",
                            modifier = Modifier
                                .padding(9.dp)
                                .size(30.dp)
                        )
                    }
                }
                // Settings is a plain callback; this row does not decide what it opens.
                IconButton(onClick = openSettings, modifier = Modifier.size(44.dp)) {
                    Icon(
                        imageVector = Icons.Rounded.MoreVert,
                        contentDescription = "Settings",
                        modifier = Modifier
                            .padding(9.dp)
                            .size(30.dp)
                    )
                }

        }
    }
}
