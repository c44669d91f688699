/*
 * Covers the whole screen with a greeting and a short summary of the CarUiState passed in, until
 * the button calls onDismiss. Every value is read from state during composition, so the text
 * follows the state if it changes while the overlay is shown.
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
import ir.calvedor.car.data.ServerConnection

/** Shown once after unlock (when enabled): a short summary of the state, until dismissed. */
@Composable
internal fun WelcomeOverlay(state: CarUiState, onDismiss: () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A blank profile name, whether empty or only spaces, falls back to the active
            // driver's name.
            val name = state.userProfile.fullName.ifBlank { state.activeDriver }
            Text("خوش آمدید، $name", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black)
            // The device's current date, formatted by PersianDate, with its digits converted.
            Text(PersianDate.today().display().toPersianDigits(), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Any connection value other than CONNECTED shows the not-connected text.
            Text(if (state.connection == ServerConnection.CONNECTED) "ارتباط با سرور برقرار است" else "ارتباط با سرور برقرار نیست")
            Text("راننده: ${state.activeDriver}")
            // Shows only the number of dashboard items, converted to Persian digits. For example,
            // 8 items shows that count.
            Text("موارد داشبورد: ${state.dashboardItems.size.toString().toPersianDigits()}")
            // This button is the overlay's only exit of its own; no back handling is set up here.
            Button(onClick = onDismiss) { Text("ورود به داشبورد") }
        }
    }
}
