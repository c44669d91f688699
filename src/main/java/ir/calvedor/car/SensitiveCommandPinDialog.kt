/*
 * Dialog that takes up to four digits and checks them with AppLockStore.matches on confirm,
 * calling onConfirm only on a match. pin and wrong are local remembered state: a failed check sets
 * wrong and clears the field, and any edit clears wrong again. Dismiss and cancel call onDismiss
 * without checking anything.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

/** Asks for the app PIN before a command on a sensitive port; a wrong PIN is refused. */
@Composable
internal fun SensitiveCommandPinDialog(
    portLabel: String,
    appLock: AppLockStore,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("تأیید فرمان حساس") },
        text = {
            Column {
                Text("برای اجرای فرمان روی «$portLabel» رمز برنامه را وارد کنید.")
                // Input keeps only digits and at most the first four, so pasting "12a345" gives
                // "1234". Nothing is checked until confirm, so a shorter PIN can still be
                // submitted.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { value ->
                        pin = value.filter(Char::isDigit).take(4)
                        wrong = false
                    },
                    label = { Text("رمز") },
                    singleLine = true,
                    isError = wrong,
                    supportingText = if (wrong) { { Text("رمز اشتباه است") } } else null,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (appLock.matches(pin)) onConfirm() else {
                    // The field is cleared so the next try starts empty, and the error text stays
                    // until the user types again.
                    wrong = true
                    pin = ""
                }
            }) { Text("تأیید") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("انصراف") } },
    )
}
