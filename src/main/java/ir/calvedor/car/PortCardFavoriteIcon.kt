/*
 * Draws a port card's favorite toggle icon: a filled heart when favorite, an outlined heart
 * otherwise, at 20 dp when compact and 24 dp when not.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun PortCardFavoriteIcon(favorite: Boolean, compact: Boolean) {
    // The vector, the content description and the tint all switch on the same flag, so a favorite
    // port shows in the theme's error color.
    Icon(
        imageVector = if (favorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
        contentDescription = if (favorite) "حذف از منتخب‌ها" else "افزودن به منتخب‌ها",
        modifier = Modifier.size(if (compact) 20.dp else 24.dp),
        tint = if (favorite) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
