/*
 * Counts the organization OTP resend timer down by one each second until it reaches zero.
 */
package ir.calvedor.car

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

private suspend fun CarViewModel.requestOrganizationOtpCountdown() {
    // With nothing left to count, no delay or update happens.
    if (_state.value.organizationOtpResendSeconds <= 0) return
    delay(1_000)
    while (true) {
        _state.update {
            it.copy(
                organizationOtpResendSeconds =
                    (it.organizationOtpResendSeconds - 1).coerceAtLeast(0),
            )
        }
        // Reads the stored value, so a zero set elsewhere also ends the loop.
        if (_state.value.organizationOtpResendSeconds <= 0) break
        delay(1_000)
    }
}
