/*
 * Builds one segmented button per ThemeMode entry, in declaration order, and marks the one equal
 * to themeMode. A tap only reports the mode through changeThemeMode; the selection moves when the
 * caller passes the new mode back.
 */
package ir.calvedor.car

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * One segment per ThemeMode (auto, light, dark); the current mode is selected.
 */
@Composable
internal fun SingleChoiceSegmentedButtonRowScope.themeModeSegments(
    themeMode: ThemeMode,
    changeThemeMode: (ThemeMode) -> Unit,
) {
    // itemShape(index, size) rounds only the outer ends, so with three modes only the first and
    // last segments get rounded corners.
    ThemeMode.entries.forEachIndexed { index, mode ->
        SegmentedButton(
            selected = themeMode == mode,
            onClick = { changeThemeMode(mode) },
            shape = SegmentedButtonDefaults.itemShape(index, ThemeMode.entries.size),
        ) {
            // The when has no else, so a new ThemeMode fails to compile until it gets a label
            // here.
            Text(
                when (mode) {
                    ThemeMode.AUTO -> "خودکار"
                    ThemeMode.LIGHT -> "روشن"
                    ThemeMode.DARK -> "تیره"
                }
            )
        }
    }
}
