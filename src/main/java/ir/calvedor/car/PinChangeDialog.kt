package ir.calvedor.car

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ir.calvedor.car.data.normalizeDigits

/**
 * Changes the app PIN through AppLockStore.change, which refuses a wrong current PIN and a new PIN
 * that is not four digits.
 */
@Composable
internal fun PinChangeDialog(appLock: AppLockStore, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var current by remember { mutableStateOf("") }
    var replacement by remember { mutableStateOf("") }
    var refused by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                if (appLock.change(current, replacement)) {
                    Toast.makeText(context, "رمز ورود تغییر کرد", Toast.LENGTH_SHORT).show()
                    onDismiss()
                } else {
                    refused = true
                }
            }) { Text("ذخیره") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("انصراف") } },
        title = { Text("تغییر رمز ورود") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = current,
                    onValueChange = { current = it.normalizeDigits().filter(Char::isDigit).take(4); refused = false },
                    label = { Text("رمز فعلی") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                OutlinedTextField(
                    value = replacement,
                    onValueChange = { replacement = it.normalizeDigits().filter(Char::isDigit).take(4); refused = false },
                    label = { Text("رمز جدید (۴ رقم)") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                if (refused) {
                    Text("رمز فعلی اشتباه است یا رمز جدید چهار رقم نیست", color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}
