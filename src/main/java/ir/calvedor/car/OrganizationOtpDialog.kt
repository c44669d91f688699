package ir.calvedor.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * The organization SMS code: request (with the 60 s resend cooldown), confirm, or cancel. Only the
 * view model closes it (organizationOtpVisible).
 */
@Composable
internal fun OrganizationOtpDialog(state: CarUiState, vm: CarViewModel) {
    AlertDialog(
        onDismissRequest = vm::cancelOrganizationOtp,
        confirmButton = {
            TextButton(
                onClick = vm::confirmOrganizationOtp,
                enabled = state.organizationOtpSent && state.organizationOtpCode.length == 5 && !state.organizationOtpLoading,
            ) { Text("تأیید") }
        },
        dismissButton = { TextButton(onClick = vm::cancelOrganizationOtp) { Text("انصراف") } },
        title = { Text("کد تأیید سازمان‌ها") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    if (state.organizationOtpSent) {
                        "کد پیامک‌شده به ${state.organizationOtpMobile.toPersianDigits()} را وارد کنید"
                    } else {
                        "برای دیدن سازمان‌ها کد تأیید پیامکی لازم است"
                    },
                )
                OutlinedTextField(
                    value = state.organizationOtpCode,
                    onValueChange = vm::setOrganizationOtp,
                    label = { Text("کد ۵ رقمی") },
                    singleLine = true,
                    enabled = !state.organizationOtpLoading,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth(),
                )
                state.organizationOtpError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (state.organizationOtpLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
                TextButton(
                    onClick = vm::requestOrganizationOtp,
                    enabled = !state.organizationOtpLoading && state.organizationOtpResendSeconds == 0,
                ) {
                    Text(
                        when {
                            state.organizationOtpResendSeconds > 0 ->
                                "ارسال دوباره تا ${state.organizationOtpResendSeconds.toString().toPersianDigits()} ثانیه"
                            state.organizationOtpSent -> "ارسال دوباره کد"
                            else -> "دریافت کد"
                        },
                    )
                }
            }
        },
    )
}
