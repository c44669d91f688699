/*
 * Pairs each settings category with a Persian title and a rounded Material icon, listed in the
 * order of its six values.
 */
package ir.calvedor.car

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Internal, so only code in this module can read these categories.
 */
internal enum class SettingsCategory(val title: String, val icon: ImageVector) {
    GENERAL("عمومی", Icons.Rounded.Tune),
    DISPLAY("ظاهر و داشبورد", Icons.Rounded.Palette),
    MEDIA("موسیقی و رادیو", Icons.Rounded.Radio),
    SOUND("صدا و فرمان صوتی", Icons.Rounded.VolumeUp),
    ACCOUNT("حساب و امنیت", Icons.Rounded.Lock),
    SYSTEM("سیستم و بروزرسانی", Icons.Rounded.Info),
}
