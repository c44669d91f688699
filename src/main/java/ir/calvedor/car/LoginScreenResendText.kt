/*
 * Shows the resend label: a countdown naming otpResendSeconds while it is above zero, and a plain
 * resend label at zero or below.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.LoginScreenResendText(state: CarUiState) {
    Text(
        if (state.otpResendSeconds > 0) {
            "ارسال مجدد تا ${state.otpResendSeconds} ثانیه"
        } else {
            "ارسال مجدد کد"
        }
    )
}
