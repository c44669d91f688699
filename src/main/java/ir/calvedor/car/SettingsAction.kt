/*
 * A settings entry shown as an outlined full-width button at least 52dp tall. It holds an icon
 * with no content description, a 10dp gap and the title, and a click only runs onClick.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * A full-width settings button that runs onClick, drawn like the logout button of the account page.
 */
@Composable
internal fun SettingsAction(
    title: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick,
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
    ) {
        Icon(icon, contentDescription = null)
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the title take the remaining width, which keeps the icon at the start
        // edge.
        Text(title, modifier = Modifier.weight(1f))
    }
}
