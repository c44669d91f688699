/*
 * Maps each AppUpdateState to a title, body and buttons inside one AlertDialog, so the caller only
 * swaps the state and the same dialog follows the check from start to end. onInstall and onIgnore
 * receive the AvailableUpdate taken from the Available state. onRetry follows an error, and
 * onDismiss closes.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The update check's state: progress while checking and downloading, then the new version with
 * install, ignore and later, the up-to-date note, or the error with retry.
 */
@Composable
internal fun UpdateDialog(
    state: AppUpdateState,
    onRetry: () -> Unit,
    onIgnore: (AvailableUpdate) -> Unit,
    onDismiss: () -> Unit,
    onInstall: (AvailableUpdate) -> Unit,
) {
    // While a check runs the dialog stays until it ends.
    val running = state == AppUpdateState.Checking || state is AppUpdateState.Downloading
    // Back and outside taps are dropped during Checking or Downloading. The button slots are empty
    // then as well, so the dialog can only be left once the state changes.
    AlertDialog(
        onDismissRequest = { if (!running) onDismiss() },
        title = {
            Text(
                when (state) {
                    is AppUpdateState.Available -> "نسخه جدید برنامه"
                    is AppUpdateState.Downloading -> "در حال دریافت بروزرسانی"
                    is AppUpdateState.Error -> "خطا در بروزرسانی"
                    // UpToDate is matched by equality and the data-carrying states with is. Any
                    // state not listed, Checking included, falls to else and shows the checking
                    // title.
                    AppUpdateState.UpToDate -> "برنامه به‌روز است"
                    else -> "در حال بررسی بروزرسانی"
                },
            )
        },
        text = {
            when (state) {
                is AppUpdateState.Available -> Text(
                    "نسخه ${state.update.versionName} (کد ${state.update.versionCode}) دریافت و بررسی شد و آماده نصب است.".toPersianDigits(),
                )
                is AppUpdateState.Downloading -> Column {
                    // progress is read as a 0–100 percentage, so 45 fills 0.45 of the bar.
                    LinearProgressIndicator(progress = { state.progress / 100f }, modifier = Modifier.fillMaxWidth())
                    // The percent sign is appended before toPersianDigits, so the whole label is
                    // converted together.
                    Text("${state.progress}٪".toPersianDigits())
                }
                is AppUpdateState.Error -> Text(state.message)
                // UpToDate offers only a close button, and that button calls onDismiss directly.
                AppUpdateState.UpToDate -> Text("شما از آخرین نسخه برنامه استفاده می‌کنید.")
                else -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            when (state) {
                is AppUpdateState.Available -> TextButton(onClick = { onInstall(state.update) }) { Text("نصب") }
                is AppUpdateState.Error -> TextButton(onClick = onRetry) { Text("تلاش مجدد") }
                // Checking and Downloading reach else here and in the dismiss slot, so neither
                // shows any button.
                AppUpdateState.UpToDate -> TextButton(onClick = onDismiss) { Text("بستن") }
                else -> Unit
            }
        },
        dismissButton = {
            when (state) {
                is AppUpdateState.Available -> Row {
                    // Hides this version from automatic checks only.
                    TextButton(onClick = { onIgnore(state.update) }) { Text("نادیده گرفتن این نسخه") }
                    // The later button only calls onDismiss and records nothing, unlike the ignore
                    // button, which hands the update to onIgnore.
                    TextButton(onClick = onDismiss) { Text("بعداً") }
                }
                is AppUpdateState.Error -> TextButton(onClick = onDismiss) { Text("بستن") }
                else -> Unit
            }
        },
    )
}
