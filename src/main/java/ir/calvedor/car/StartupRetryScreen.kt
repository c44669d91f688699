/*
 * Draws a full-screen failure message with a single retry button. It wraps itself in its own
 * MaterialTheme with the emerald accent in dark mode, so its look does not depend on the user's
 * theme or accent settings.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Shown when the app could not start (MainActivity.startCar failed); onRetry starts it again. */
@Composable
internal fun StartupRetryScreen(onRetry: () -> Unit) {
    // The colour scheme is fixed in this call, so nothing outside it decides these colours.
    MaterialTheme(colorScheme = carColorScheme(AccentTheme.EMERALD, dark = true)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // The Surface stretches the column to its own size, so CenterVertically centres the
            // heading, hint and button as one group with 12.dp between them.
            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("راه‌اندازی برنامه انجام نشد", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text("دوباره تلاش کنید.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The button stays enabled after a tap, so repeated taps call onRetry again each
                // time.
                Button(onClick = onRetry) { Text("تلاش دوباره") }
            }
        }
    }
}
