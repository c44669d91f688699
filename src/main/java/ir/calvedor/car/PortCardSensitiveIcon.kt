/*
 * Draws a port card's sensitivity icon: a closed lock when sensitive, an open lock otherwise, at
 * 20 dp when compact and 24 dp when not.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun PortCardSensitiveIcon(sensitive: Boolean, compact: Boolean) {
    // The vector, the description and the tint all follow one flag; sensitive uses the tertiary
    // color, otherwise onSurfaceVariant.
    Icon(
        imageVector = if (sensitive) Icons.Rounded.Lock else Icons.Rounded.LockOpen,
        contentDescription = if (sensitive) "حذف الزام پین" else "حساس؛ نیازمند پین",
        modifier = Modifier.size(if (compact) 20.dp else 24.dp),
        tint = if (sensitive) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
