package ir.calvedor.car

import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Opens the head unit's radio app through FmRadioLauncher. The music is paused once a radio has
 * opened, so the two do not play over each other; with no radio a Toast says so.
 */
@Composable
internal fun FmRadioButton(
    vm: MusicPlayerViewModel,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    val context = LocalContext.current
    IconButton(
        onClick = {
            if (FmRadioLauncher(context).open() == FmRadioResult.UNAVAILABLE) {
                Toast.makeText(context, "برنامه رادیو FM روی این دستگاه پیدا نشد", Toast.LENGTH_SHORT).show()
            } else {
                vm.pause()
            }
        },
        modifier = modifier,
    ) {
        Icon(Icons.Rounded.Radio, contentDescription = "رادیو FM", tint = tint)
    }
}
