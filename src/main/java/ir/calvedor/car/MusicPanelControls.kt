/*
 * Builds the dashboard's music card from a MusicPlayerViewModel. MusicPanel collects the view
 * model's state once and hands the resulting State object to the scan icon and the playback
 * controls, so each of them reads the current value itself. Taps go straight to view model
 * methods: scan, previous, playPause and next. The scan tap first checks the audio permission and
 * launches a permission request instead when it is missing. The controls row is forced into
 * left-to-right layout, while the header row follows the surrounding layout direction.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * The dashboard's music card: the equalizer mark, the button that opens the player with the song's
 * title, the scan button (asking for the audio permission first, as the player's scan does) and
 * the FM radio and playback controls.
 */
@Composable
internal fun MusicPanel(vm: MusicPlayerViewModel, showFmRadio: Boolean, drivingMode: Boolean, onMusic: () -> Unit) {
    val context = LocalContext.current
    // collectAsState subscribes to vm.state. Passing the State object rather than its value lets
    // the children read music.value, so they recompose on each new emission.
    val music = vm.state.collectAsState()
    // remember keeps the permission string from audioPermission across recompositions instead of
    // recomputing it each time.
    val permission = remember { audioPermission() }
    val permissionLauncher = rememberScanPermissionLauncher(vm)
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MusicPanelGraphicEqIcon(hero = false)
            // Music player can't be opened while driving mode is on.
            TextButton(onClick = onMusic, enabled = !drivingMode, modifier = Modifier.weight(1f)) {
                // PlaybackTitleButtonContent yields a RowScope function. It is invoked here with
                // the TextButton's own RowScope, so the title renders inside the button.
                PlaybackTitleButtonContent(showSongTitle = true, music)(this)
            }
            // With the permission granted, the scan starts at once. Otherwise this tap only
            // launches the permission request and does not call scan itself.
            IconButton(onClick = { if (hasPermission(context, permission)) vm.scan() else permissionLauncher.launch(permission) }) {
                MusicPanelScanIcon(music)
            }
        }
        // Playback controls keep left-to-right order even in right-to-left layouts.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // LocalContentColor is read inside the provider, so the FM button takes its tint from
            // the surrounding content color rather than a fixed one.
            MusicPanelControls(showFmRadio, vm, LocalContentColor.current, music)
        }
    }
}

@Composable
private fun MusicPanelControls(
    showFmRadio: Boolean,
    vm: MusicPlayerViewModel,
    foreground: Color,
    music: State<MusicUiState>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The FM button is added only when showFmRadio is true, so the row holds either three or
        // four buttons.
        if (showFmRadio) {
            FmRadioButton(vm = vm, modifier = Modifier.size(40.dp), tint = foreground)
        }
        FilledTonalIconButton(onClick = vm::previous, modifier = Modifier.size(40.dp)) {
            Icon(Icons.Rounded.SkipPrevious, contentDescription = "قبلی")
        }
        Spacer(Modifier.width(4.dp))
        // At 46 dp against 40 dp for its neighbours, play/pause is the largest control. Both its
        // icon and its description switch on isPlaying.
        FilledIconButton(onClick = vm::playPause, modifier = Modifier.size(46.dp)) {
            Icon(
                if (music.value.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                contentDescription = if (music.value.isPlaying) "توقف" else "پخش",
            )
        }
        Spacer(Modifier.width(4.dp))
        FilledTonalIconButton(onClick = vm::next, modifier = Modifier.size(40.dp)) {
            Icon(Icons.Rounded.SkipNext, contentDescription = "بعدی")
        }
    }
}

@Composable
private fun MusicPanelScanIcon(music: State<MusicUiState>) {
    // While scanning is true, the refresh icon is replaced by a 22 dp spinner that carries no
    // content description.
    if (music.value.scanning) {
        CircularProgressIndicator(
            strokeWidth = 2.dp,
            modifier = Modifier.size(22.dp),
        )
    } else {
        Icon(Icons.Rounded.Refresh, contentDescription = "اسکن حافظه")
    }
}

@Composable
private fun MusicPanelGraphicEqIcon(hero: Boolean) {
    // When hero is true, a fixed ARGB color is used regardless of theme. When false, the tint
    // follows the theme's primary color, which is the case MusicPanel always uses.
    Icon(
        Icons.Rounded.GraphicEq,
        null,
        tint = if (hero) Color(0xFF55E2C0) else MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(10.dp),
    )
}
