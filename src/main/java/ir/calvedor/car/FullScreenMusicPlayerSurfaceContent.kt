/*
 * Wraps the player's top bar in a surface-coloured container with a 5dp shadow, so the bar sits
 * above the content beneath it and its children inherit onSurface as their content colour.
 */
package ir.calvedor.car

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

internal class FullScreenMusicPlayerSurfaceContent(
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
        Surface(
            color = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
            shadowElevation = 5.dp,
        ) {
            // The eight values are passed positionally in the same order through each wrapper;
            // onClose and openSettings share a type, so swapping them would still compile but
            // would swap what the close and settings buttons do.
            FullScreenMusicPlayerLtrContent(
                onClose, context, permission, viewModel, launcher,
                openSettings, musicState, createPlaylistState
            ).invoke()
        }
    }
}
