/*
 * Picks one of three rounded icons from two command-state flags and draws it with the caller's
 * accent tint and 12dp padding.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DoneAll
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun CommandResultIcon(
    successful: Boolean,
    terminal: Boolean,
    accent: Color,
) {
    Icon(
        imageVector = when {
            successful -> Icons.Rounded.DoneAll
            terminal -> Icons.Rounded.WarningAmber
            else -> Icons.Rounded.Sync
        },
        contentDescription = null,
        tint = accent,
        modifier = Modifier.padding(12.dp),
    )
}
