/*
 * Dialog that collects a playlist name and a set of song ids and passes them to onSave; it stores
 * nothing itself. The name and the selection are state remembered with playlist as the key, so a
 * different playlist (or null) reseeds both, while a new songs list keeps the current ticks. Each
 * row and its checkbox share one toggle on the selected list. Save sends the name exactly as
 * typed, without trimming, and the ids in the order they were ticked.
 */
package ir.calvedor.car

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CreateNewFolder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Creates a playlist (playlist null) or edits one: its name and a tick per song. Ids kept by the
 * playlist stay selected even when their song is not in the list. onImportFolder, when given,
 * offers making the playlist from a folder instead.
 */
@Composable
internal fun PlaylistEditDialog(
    playlist: LocalPlaylist?,
    songs: List<LocalSong>,
    onDismiss: () -> Unit,
    onSave: (String, List<Long>) -> Unit,
    onImportFolder: (() -> Unit)? = null,
) {
    // Starts empty when playlist is null, that is when a new playlist is being created.
    val name = remember(playlist) { mutableStateOf(playlist?.name.orEmpty()) }
    // A snapshot state list, so adding or removing an id recomposes the checkboxes that read it.
    val selected = remember(playlist) { mutableStateListOf<Long>().apply { addAll(playlist?.songIds.orEmpty()) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (playlist == null) "پلی‌لیست جدید" else "ویرایش پلی‌لیست") },
        text = {
            Column {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text("نام پلی‌لیست") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The folder button appears only when a callback is given; it calls onImportFolder
                // directly and neither saves nor closes the dialog.
                if (onImportFolder != null) {
                    TextButton(onClick = onImportFolder) {
                        Icon(Icons.Rounded.CreateNewFolder, contentDescription = null)
                        Spacer(Modifier.width(6.dp))
                        Text("ساخت از پوشه")
                    }
                }
                // An empty songs list still leaves the name field and the save button usable, so a
                // playlist can be saved with only its kept ids or with none.
                if (songs.isEmpty()) {
                    Text("آهنگی پیدا نشد؛ ابتدا حافظه را اسکن کنید")
                }
                // The 320dp height cap makes a long library scroll inside the dialog instead of
                // growing it.
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    // Rows are keyed by song id, so each row keeps its identity when the list
                    // reorders; lazy list keys must be unique, so songs must not repeat an id.
                    items(songs.size, key = { songs[it].id }) { index ->
                        val song = songs[index]
                        // remove returns false when the id was absent, and only then is it added,
                        // so every tap flips the state and an id is never stored twice.
                        val toggle = {
                            if (!selected.remove(song.id)) selected.add(song.id)
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { toggle() },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = song.id in selected, onCheckedChange = { toggle() })
                            Text(song.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(name.value, selected.toList()) }) { Text("ذخیره") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("انصراف") }
        },
    )
}
