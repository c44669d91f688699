/*
 * Forces left-to-right layout around the player's top row, whatever direction the surrounding
 * composition provides, and forwards its eight values unchanged to the row. It keeps no state of
 * its own; each composition builds a fresh row object from the same references.
 */
package ir.calvedor.car

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

internal class FullScreenMusicPlayerLtrContent(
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
        // Only content inside this provider sees Ltr, so the row's start edge is the left edge.
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Ltr,
        ) {
            FullScreenMusicPlayerRowContent(
                onClose, context, permission, viewModel, launcher,
                openSettings, musicState, createPlaylistState
            ).invoke()
        }
    }
}
