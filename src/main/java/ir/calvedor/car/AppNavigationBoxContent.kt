/*
 * Builds one bottom bar row inside a width-constrained box, with two navigation buttons at the
 * start and music controls pushed to the end. The constructor fixes the current screen, the
 * navigation callbacks and the music view model, and Content reads the box's maxWidth to decide
 * how much of the bar to show. Playback state is read from musicState on every composition. Taps
 * go either to musicVm or to the openMusic callback.
 */
package ir.calvedor.car

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Business
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Holds the inputs for one bar. Content is an extension on BoxWithConstraintsScope, so it can only
 * be called inside a BoxWithConstraints, which supplies maxWidth.
 */
class AppNavigationBoxContent(
    private val showFmRadio: Boolean,
    private val screen: Screen,
    private val dashboard: () -> Unit,
    private val organizations: () -> Unit,
    private val musicVm: MusicPlayerViewModel,
    private val openMusic: () -> Unit,
    private val musicState: State<MusicUiState>,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // At 600dp and wider, both navigation buttons show their text next to the icon. Below that
        // width they show the icon only.
        val expanded = maxWidth >= 600.dp
        // The FM radio button takes 48dp, so the threshold rises to match. With radio shown the
        // limit is 548dp, so a 520dp bar hides the previous button. Without radio the same 520dp
        // bar keeps it.
        val showAllMusicButtons = maxWidth >= 500.dp + if (showFmRadio) 48.dp else 0.dp
        // The song title replaces the note icon only from 840dp up.
        val showMusicTitle = maxWidth >= 840.dp

        Row(
            modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BottomNavigationButton(
                text = "داشبورد",
                icon = Icons.Rounded.Dashboard,
                selected = screen == Screen.DASHBOARD,
                showTextWithIcon = expanded,
                onClick = dashboard,
            )
            BottomNavigationButton(
                text = "سازمان\u200cها",
                icon = Icons.Rounded.Business,
                selected = setOf(Screen.ORGANIZATIONS, Screen.DEPARTMENTS, Screen.PORTS, Screen.EVENTS).contains(screen),
                showTextWithIcon = expanded,
                onClick = organizations,
            )
            // The weighted spacer takes all leftover width, which pushes the radio and music
            // controls to the end side of the row.
            Spacer(Modifier.weight(1f))
            if (showFmRadio) {
                FmRadioButton(musicVm, Modifier.size(48.dp))
            }
            TextButton(
                onClick = openMusic,
                modifier = Modifier.heightIn(min = 48.dp).then(if (showMusicTitle) Modifier else Modifier.width(48.dp)),
            ) {
                // The switch between the title and the note icon is animated whenever the width
                // crosses 840dp.
                Crossfade(targetState = showMusicTitle) {
                    if (it) {
                        Text(
                            text = musicState.value.currentSong?.title ?: "موسیقی",
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    } else {
                        Icon(imageVector = Icons.Rounded.MusicNote, contentDescription = null)
                    }
                }
            }
            // Playback controls keep left-to-right order even in right-to-left layouts
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // Only the previous button depends on width. The play/pause and next buttons
                    // are always composed.
                    if (showAllMusicButtons) {
                        // Previous and next are disabled until a song is loaded, because they act
                        // on the current song.
                        IconButton(
                            onClick = musicVm::previous,
                            modifier = Modifier.size(48.dp),
                            enabled = musicState.value.currentSong != null,
                        ) {
                            Icon(Icons.Rounded.SkipPrevious, null)
                        }
                    }
                    FilledIconButton(
                        onClick = {
                            if (musicState.value.currentSong == null) openMusic() else musicVm.playPause()
                        },
                        modifier = Modifier.size(48.dp),
                    ) {
                        // Scanning is checked first, so a library scan shows the refresh icon even
                        // while a song plays.
                        val icon = when {
                            musicState.value.scanning -> Icons.Rounded.Refresh
                            musicState.value.isPlaying -> Icons.Rounded.Pause
                            else -> Icons.Rounded.PlayArrow
                        }
                        // The content description follows isPlaying alone. During a scan, the
                        // refresh icon is therefore still described as play or pause.
                        Icon(icon, if (musicState.value.isPlaying) stringResource(R.string.pause) else stringResource(R.string.play))
                    }
                    IconButton(
                        onClick = musicVm::next,
                        modifier = Modifier.size(48.dp),
                        enabled = musicState.value.currentSong != null,
                    ) {
                        Icon(Icons.Rounded.SkipNext, null)
                    }
                }
            }
        }
    }
}
