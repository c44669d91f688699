/*
 * Shows an alert dialog listing the dashboard items in their current order, with up and down
 * buttons, followed by layout and widget switches. It holds no state of its own. Every edit goes
 * straight out through a callback, and the dialog shows whatever items and flags the caller passes
 * back. The confirm button and the dismiss request both call onSaveAndDismiss, so closing the
 * dialog either way saves.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

/** Dashboard layout: the favourites' order, comfortable cards and the rail's widgets. */
@Composable
internal fun DashboardCustomizeDialog(
    items: List<DashboardItem>,
    onReorder: (String, Int) -> Unit,
    comfortableCards: Boolean,
    onComfortableCardsChange: (Boolean) -> Unit,
    widgets: DashboardWidgetVisibility,
    onWidgetsChange: (DashboardWidgetVisibility) -> Unit,
    onSaveAndDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onSaveAndDismiss,
        confirmButton = { TextButton(onClick = onSaveAndDismiss) { Text("ذخیره") } },
        title = { Text("چیدمان داشبورد") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // An empty list only adds a message. The divider and all the switches below are
                // still shown.
                if (items.isEmpty()) {
                    Text("هنوز موردی به داشبورد اضافه نشده است", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                items.forEachIndexed { index, item ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // A port with a blank display name falls back to a label built from its
                        // number. Events always use their name.
                        Text(
                            when (item) {
                                is DashboardItem.PortItem -> item.port.displayName.ifBlank { "پورت ${item.port.number}" }
                                is DashboardItem.EventItem -> item.event.name
                            },
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The move is sent as the item's key and -1. The button is disabled on the
                        // first row, so this dialog never asks to move the top item up.
                        IconButton(onClick = { onReorder(item.key, -1) }, enabled = index > 0) {
                            Icon(Icons.Rounded.KeyboardArrowUp, contentDescription = "بالا")
                        }
                        // The button sends +1 and is disabled on the last row. With a single item,
                        // both arrows are disabled.
                        IconButton(onClick = { onReorder(item.key, 1) }, enabled = index < items.lastIndex) {
                            Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = "پایین")
                        }
                    }
                }
                HorizontalDivider()
                CustomizeSwitchRow("کارت‌های بزرگ‌تر", comfortableCards, onComfortableCardsChange)
                Text("ابزارک‌ها", fontWeight = FontWeight.Bold)
                // Each widget switch sends a copy of the visibility with only its own field
                // changed, keeping the other two as passed in.
                CustomizeSwitchRow("ساعت و تاریخ", widgets.clock) { onWidgetsChange(widgets.copy(clock = it)) }
                CustomizeSwitchRow("وضعیت اتصال", widgets.connection) { onWidgetsChange(widgets.copy(connection = it)) }
                CustomizeSwitchRow("موسیقی", widgets.music) { onWidgetsChange(widgets.copy(music = it)) }
            }
        },
    )
}

/**
 * The label takes the remaining width and the switch sits at the end. The checked value comes
 * entirely from the caller.
 */
@Composable
private fun CustomizeSwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
