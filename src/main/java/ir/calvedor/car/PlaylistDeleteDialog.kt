/*
 * Confirmation dialog for deleting a playlist. It only reports the choice: the error-coloured
 * confirm button calls onConfirm, and cancel or a dismiss outside the dialog calls onDismiss. The
 * caller does the deletion itself.
 */
package ir.calvedor.car

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Asks before a playlist is deleted; its songs stay on the device.
 */
@Composable
internal fun PlaylistDeleteDialog(
    playlist: LocalPlaylist,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("حذف پلی‌لیست") },
        text = { Text("پلی‌لیست «${playlist.name}» حذف شود؟ آهنگ‌ها از حافظه پاک نمی‌شوند.") },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("حذف", color = MaterialTheme.colorScheme.error) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("انصراف") }
        },
    )
}
