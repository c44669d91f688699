/*
 * Shows a lock screen that builds a four-digit PIN from an on-screen pad and hands it to
 * AppLockStore.matches as soon as the last digit arrives. Two remembered values hold all entry
 * state: the digits typed so far and a flag for the last failed try. The header reads both to fill
 * the dots and show the error line, while the pad changes them through onDigit, the clear button
 * and backspace. The wide flag only chooses between a side-by-side row and a stacked column for
 * the same header and pad.
 */
package ir.calvedor.car

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * onDigit checks the PIN when entered reaches this length, and the header draws one dot per
 * position, so changing it changes both.
 */
private const val PIN_LENGTH = 4

/**
 * The app lock: a digit pad whose fourth digit checks the PIN with the store. A wrong PIN clears
 * the entry and stays locked with a message.
 */
@Composable
internal fun PinScreen(wide: Boolean, store: AppLockStore, onUnlocked: () -> Unit) {
    // Remembered without keys, so it survives recomposition but starts empty again if PinScreen
    // leaves the composition.
    var entered by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    // Digits past PIN_LENGTH are dropped by the length guard. Example: "12" plus '3' gives "123"
    // with no check; then '4' gives "1234", which is checked and cleared whatever the result.
    val onDigit: (Char) -> Unit = { digit ->
        if (entered.length < PIN_LENGTH) {
            entered += digit
            // Any new digit hides the error message left by the previous failed try.
            wrong = false
            if (entered.length == PIN_LENGTH) {
                if (store.matches(entered)) {
                    onUnlocked()
                } else {
                    wrong = true
                }
                // Cleared after both outcomes, after onUnlocked has run on success, so a wrong try
                // restarts with four empty dots.
                entered = ""
            }
        }
    }
    val header = @Composable {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Rounded.Lock, contentDescription = null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(12.dp))
            Text("رمز ورود را وارد کنید", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Dots with index < entered.length are filled; with "12" entered, the first two
                // use primary and the last two use surfaceVariant.
                repeat(PIN_LENGTH) { index ->
                    Box(
                        Modifier
                            .size(16.dp)
                            .background(
                                if (index < entered.length) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                                CircleShape,
                            ),
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            if (wrong) {
                Text("رمز وارد شده اشتباه است", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
            }
        }
    }
    // The pad keeps the telephone order even in right-to-left layouts.
    val pad = @Composable {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                listOf("123", "456", "789").forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        row.forEach { digit -> PinDigitButton(digit) { onDigit(digit) } }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Clear and backspace change only entered, not wrong, so the error line stays
                    // until the next digit. dropLast(1) on an empty entry leaves it empty.
                    TextButton(onClick = { entered = "" }, modifier = Modifier.size(72.dp)) { Text("پاک") }
                    PinDigitButton('0') { onDigit('0') }
                    TextButton(onClick = { entered = entered.dropLast(1) }, modifier = Modifier.size(72.dp)) {
                        Icon(Icons.AutoMirrored.Rounded.Backspace, contentDescription = "حذف")
                    }
                }
            }
        }
    }
    // Both layouts call the same header and pad lambdas, so entry state is shared and not lost
    // when wide changes.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (wide) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                header()
                Spacer(Modifier.width(64.dp))
                pad()
            }
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                header()
                Spacer(Modifier.height(24.dp))
                pad()
            }
        }
    }
}

/**
 * The label shows the digit through toPersianDigits, but callers pass the plain char to onDigit,
 * so entered holds ASCII digits when it is compared by store.matches.
 */
@Composable
private fun PinDigitButton(digit: Char, onClick: () -> Unit) {
    FilledTonalButton(onClick = onClick, modifier = Modifier.size(72.dp), shape = CircleShape, contentPadding = PaddingValues(0.dp)) {
        Text(digit.toString().toPersianDigits(), style = MaterialTheme.typography.titleLarge)
    }
}
