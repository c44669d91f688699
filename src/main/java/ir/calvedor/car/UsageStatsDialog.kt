/*
 * Shows per-port statistics followed by the command history in one scrolling list, or a single
 * note when both lists are empty. Port rows show the name plus the command count and active
 * minutes. History entries become sentences through spokenCommandResult. Every way of closing
 * calls onDismiss.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.calvedor.car.data.PortUsage

/** Per-port usage of the current account: commands sent and minutes switched on; then the command history. */
@Composable
internal fun UsageStatsDialog(
    stats: List<PortUsage>,
    onDismiss: () -> Unit,
    history: List<CommandLog> = emptyList(),
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("آمار استفاده") },
        text = {
            if (stats.isEmpty() && history.isEmpty()) {
                // This note appears only when both lists are empty. If stats alone is empty, the
                // list shows just the history.
                Text("هنوز فرمانی ثبت نشده است.")
            } else {
                // Capped at 360.dp and scrolling inside that height, so a long history cannot push
                // the close button out of the dialog.
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Both items calls feed the same LazyColumn, so history rows follow right
                    // after the last port row.
                    items(stats) { usage ->
                        Column(Modifier.padding(vertical = 6.dp)) {
                            Text(usage.portName, style = MaterialTheme.typography.titleSmall)
                            // Both numbers pass through toPersianDigits with the rest of the line.
                            // For example, 12 commands and 30 minutes give one converted line.
                            Text(
                                "${usage.commandCount} فرمان · ${usage.totalActiveMinutes} دقیقه روشن".toPersianDigits(),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // The latest command results (VehicleHistoryStore), newest first.
                    items(history) { entry ->
                        Text(spokenCommandResult(CommandResult(entry.id, entry.state, entry.portName)).orEmpty(), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("بستن") } },
    )
}
