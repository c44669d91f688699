package ir.calvedor.car

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColor
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * The full-screen music player over the main pages: the top bar, the now-playing card, the
 * playlists and the songs, and the playlist dialogs. The caller turns showDancer and ambientMode
 * off while driving.
 */
@Composable
internal fun FullScreenMusicPlayer(
    vm: MusicPlayerViewModel,
    showDancer: Boolean,
    ambientMode: Boolean,
    onOpenSettings: () -> Unit,
    onCollapse: () -> Unit,
) {
    val context = LocalContext.current
    val musicState = vm.state.collectAsState()
    val permission = remember { audioPermission() }
    val permissionLauncher = rememberScanPermissionLauncher(vm)
    // The folder's songs join the library and are saved as a playlist named after the folder.
    val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { treeUri ->
        if (treeUri != null) {
            vm.importFolder(treeUri) { songIds, folderTitle -> vm.savePlaylist(folderTitle, songIds) }
        }
    }
    val createPlaylist = remember { mutableStateOf(false) }
    val editPlaylist = remember { mutableStateOf<LocalPlaylist?>(null) }
    val deletePlaylist = remember { mutableStateOf<LocalPlaylist?>(null) }
    BackHandler(onBack = onCollapse)

    val background = MaterialTheme.colorScheme.background
    val ambient = rememberInfiniteTransition(label = "ambient-music")
    // In ambient mode the background slowly pulses toward primaryContainer while a song plays.
    val ambientColor = ambient.animateColor(
        initialValue = background,
        targetValue = lerp(background, MaterialTheme.colorScheme.primaryContainer, 0.6f),
        animationSpec = infiniteRepeatable(tween(2_400), RepeatMode.Reverse),
        label = "ambient-background",
    )
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            containerColor = if (ambientMode && musicState.value.isPlaying) ambientColor.value else background,
            topBar = {
                FullScreenMusicPlayerSurfaceContent(
                    onCollapse, context, permission, vm, permissionLauncher,
                    onOpenSettings, musicState, createPlaylist,
                ).invoke()
            },
        ) { padding ->
            FullScreenMusicPlayerPaddingContent(musicState, vm, editPlaylist, deletePlaylist)(padding)
        }
        if (showDancer) {
            MusicDancer(
                playing = musicState.value.isPlaying,
                modifier = Modifier.align(Alignment.BottomStart).padding(24.dp),
            )
        }
    }

    if (createPlaylist.value) {
        PlaylistEditDialog(
            playlist = null,
            songs = musicState.value.songs,
            onDismiss = { createPlaylist.value = false },
            onSave = { name, songIds ->
                vm.savePlaylist(name, songIds)
                createPlaylist.value = false
            },
            onImportFolder = {
                createPlaylist.value = false
                folderLauncher.launch(null)
            },
        )
    }
    editPlaylist.value?.let { playlist ->
        PlaylistEditDialog(
            playlist = playlist,
            songs = musicState.value.songs,
            onDismiss = { editPlaylist.value = null },
            onSave = { name, songIds ->
                vm.savePlaylist(name, songIds, originalName = playlist.name)
                editPlaylist.value = null
            },
        )
    }
    deletePlaylist.value?.let { playlist ->
        PlaylistDeleteDialog(
            playlist = playlist,
            onDismiss = { deletePlaylist.value = null },
            onConfirm = {
                vm.deletePlaylist(playlist.name)
                deletePlaylist.value = null
            },
        )
    }
}

/**
 * A small figure that sways and hops to the music while a song plays and stands still otherwise.
 */
@Composable
private fun MusicDancer(playing: Boolean, modifier: Modifier = Modifier) {
    val dance = rememberInfiniteTransition(label = "music-dancer")
    val sway = dance.animateFloat(
        initialValue = -14f,
        targetValue = 14f,
        animationSpec = infiniteRepeatable(tween(420), RepeatMode.Reverse),
        label = "dancer-sway",
    )
    val resources = LocalContext.current.resources
    val picture = remember(resources) {
        resources.openRawResource(R.raw.music_dancer).use(BitmapFactory::decodeStream).asImageBitmap()
    }
    Image(
        bitmap = picture,
        contentDescription = null,
        modifier = modifier
            .size(56.dp)
            .offset(y = if (playing) (-kotlin.math.abs(sway.value) / 2).dp else 0.dp)
            .rotate(if (playing) sway.value else 0f),
    )
}
