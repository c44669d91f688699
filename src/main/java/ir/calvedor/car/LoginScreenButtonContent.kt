/*
 * Fills a login button's row. While state.loading is set, it shows only a 28 dp spinner. Otherwise
 * it shows a label chosen by the login step, followed by a back-arrow icon.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.LoginScreenButtonContent(state: CarUiState) {
    // The loading flag takes precedence over the step. While it is true, neither the label nor the
    // icon is drawn.
    if (state.loading) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            strokeWidth = 3.dp,
        )
    } else {
        // Only LoginStep.MOBILE gets the first label. Every other step shares the second label.
        Text(
            text = if (state.loginStep == LoginStep.MOBILE) "دریافت کد ورود" else "تأیید و ورود",
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.width(10.dp))
        // The auto-mirrored arrow flips in right-to-left layouts. Its null content description
        // leaves the meaning to the Text beside it.
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, null)
    }
}
