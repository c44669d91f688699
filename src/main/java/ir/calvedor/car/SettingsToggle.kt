/*
 * Draws one labelled switch row for the settings pages without storing the checked value. The
 * caller must pass the new value back in after onCheckedChange, or the switch stays where it was.
 * When enabled is false the switch ignores taps while both texts still show.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A settings row: title and subtitle with a switch at the end. The switch only reports the new
 * value through onCheckedChange; the caller owns the value.
 */
@Composable
internal fun SettingsToggle(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    // At least 56.dp tall so short rows line up; a wrapping subtitle makes the row taller.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the texts all the width left after the switch and the 12.dp gap, so
        // long titles wrap instead of pushing the switch out of the row.
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Only the switch reacts to input; tapping the title or subtitle does nothing.
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}
