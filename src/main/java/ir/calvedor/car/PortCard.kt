/*
 * Draws one port as a card that keeps almost no state of its own. Everything shown comes from port
 * and the flags, and each control only calls its callback, leaving the caller to change the data.
 * The only local state is the slider's percent while it is dragged. pending switches the status
 * text, adds a spinner and disables the press button, switch and slider, but the favourite and
 * sensitive buttons stay active. compact only shrinks padding, spacing and artwork sizes.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ir.calvedor.car.data.Port
import ir.calvedor.car.data.PortConnection
import ir.calvedor.car.data.PortMode
import ir.calvedor.car.data.connectionState

/**
 * One port: artwork, name, favourite and sensitive toggles, its connection, and its control by port mode (a press
 * button for push-button ports, an on/off switch otherwise) plus a PWM slider for PWM ports. While
 * a command is pending the controls are disabled.
 */
@Composable
internal fun PortCard(
    port: Port,
    pending: Boolean,
    favorite: Boolean,
    sensitive: Boolean,
    onToggleFav: (Port) -> Unit,
    onToggleSensitive: (String) -> Unit,
    onToggle: (Port, Boolean) -> Unit,
    onPress: (Port) -> Unit,
    onPwm: (Port, Int) -> Unit,
    compact: Boolean = false,
) {
    // A blank display name falls back to a label built from the port number, such as port 3.
    val name = port.displayName.ifBlank { "پورت ${port.number}" }
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(if (compact) 12.dp else 18.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Clipping to rounded corners makes the loaded image follow the box's shape.
                Box(
                    Modifier.size(if (compact) 40.dp else 56.dp).clip(RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The image covers the icon once it has loaded.
                    PortArtworkIcon(port, Modifier.size(if (compact) 24.dp else 32.dp))
                    PortArtworkImage(port, Modifier.matchParentSize())
                }
                Column(Modifier.weight(1f)) {
                    Text(name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Blank parts are dropped before joining: "A" and "B" give "A · B", "A" and ""
                    // give "A", and two blanks give an empty string, so no line is shown.
                    val place = listOf(port.organizationName, port.departmentName).filter { it.isNotBlank() }.joinToString(" · ")
                    if (place.isNotBlank()) {
                        Text(place, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // The sensitive callback receives only the port id, while the favourite callback
                // receives the whole port.
                IconButton(onClick = { onToggleSensitive(port.id) }) {
                    PortCardSensitiveIcon(sensitive, compact)
                }
                IconButton(onClick = { onToggleFav(port) }) {
                    PortCardFavoriteIcon(favorite, compact)
                }
            }
            // In the status text, pending takes priority over isOn, but its colour still follows
            // isOn during a pending command.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = if (pending) "در حال ارسال فرمان…" else if (port.isOn) "روشن" else "خاموش",
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (port.isOn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )
                // The port's own connection as the last refresh reported it; nothing while unknown or stale.
                when (port.connectionState(System.currentTimeMillis())) {
                    PortConnection.ONLINE -> "متصل" to MaterialTheme.colorScheme.primary
                    PortConnection.OFFLINE -> "قطع" to MaterialTheme.colorScheme.error
                    PortConnection.DEGRADED -> "ناپایدار" to MaterialTheme.colorScheme.tertiary
                    PortConnection.UNKNOWN -> null
                }?.let { (text, color) -> Text(text, style = MaterialTheme.typography.labelLarge, color = color) }
                // The spinner is drawn next to the control, not in its place.
                if (pending) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 3.dp)
                // Push-button ports get a press button with no checked state; every other mode
                // gets a switch bound to isOn.
                if (port.mode == PortMode.PUSH_BUTTON) {
                    Button(onClick = { onPress(port) }, enabled = !pending) { Text("فشار") }
                } else {
                    // The switch shows port.isOn rather than the requested value, so it flips only
                    // when the port data changes.
                    Switch(checked = port.isOn, onCheckedChange = { onToggle(port, it) }, enabled = !pending)
                }
            }
            // The slider depends only on isPwm, so a PWM port shows it under either the press
            // button or the switch.
            if (port.isPwm) {
                // Follows the slider while dragging; the command is sent when the drag ends.
                var percent by remember(port.pwmPercent) { mutableFloatStateOf(port.pwmPercent.toFloat()) }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // toInt truncates, so 42.7 shows as 42, and the same truncated value is sent
                    // to onPwm. Because percent is remembered with pwmPercent as its key, a new
                    // value from the port resets it.
                    Text("شدت ${percent.toInt()}٪".toPersianDigits(), style = MaterialTheme.typography.bodyMedium)
                    Slider(
                        value = percent,
                        onValueChange = { percent = it },
                        onValueChangeFinished = { onPwm(port, percent.toInt()) },
                        valueRange = 0f..100f,
                        enabled = !pending,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
