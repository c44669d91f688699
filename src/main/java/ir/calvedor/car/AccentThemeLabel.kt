package ir.calvedor.car

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/**
 * The chip label of an accent palette.
 */
@Composable
internal fun AccentThemeLabel(theme: AccentTheme) {
    Text(
        when (theme) {
            AccentTheme.EMERALD -> "زمردی"
            AccentTheme.BLUE -> "آبی"
            AccentTheme.RED -> "قرمز"
            AccentTheme.GOLD -> "طلایی"
            AccentTheme.AMOLED -> "AMOLED"
        },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
