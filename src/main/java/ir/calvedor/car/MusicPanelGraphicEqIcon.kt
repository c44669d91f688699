package ir.calvedor.car

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun MusicPanelGraphicEqIcon(hero: Boolean) {
    // Hero mode uses a fixed tint regardless of theme; otherwise the theme primary colour. No
    // description because the icon is decorative.
    Icon(
        Icons.Rounded.GraphicEq,
        null,
        tint = if (hero) Color(0xFF55E2C0) else MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(10.dp),
    )
}
