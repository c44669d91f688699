/*
 * Lets the user choose, per account, the sound and vibration for a successful or a failed command,
 * stored through CommandSoundSettings under the username read from TokenStore. Two chips pick
 * which outcome is being edited. Every write to settings is followed by revision++, so the
 * remembered reads of vibration and sound are recomputed. Picking a system sound goes through the
 * platform ringtone picker: the outcome being edited is stored in pendingSuccess before launch and
 * consumed in the result callback, while commandSoundUri gives the picker its preselected URI.
 */
package ir.calvedor.car

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ir.calvedor.car.data.TokenStore

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CommandSoundPreferences() {
    val context = LocalContext.current
    val username = remember { TokenStore(context).username }
    val settings = remember { CommandSoundSettings(context, username) }
    // Bumped after every settings change so remembered values are re-read.
    var revision by remember { mutableIntStateOf(0) }
    // rememberSaveable keeps the edited outcome across configuration changes, and it defaults to
    // success.
    var selectedSuccess by rememberSaveable { mutableStateOf(true) }
    // Which outcome (success or error) the ringtone picker is currently choosing for.
    var pendingSuccess by rememberSaveable(username) { mutableStateOf<Boolean?>(null) }
    val ringtoneLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val targetSuccess = pendingSuccess
        pendingSuccess = null
        if (result.resultCode != Activity.RESULT_OK || targetSuccess == null) return@rememberLauncherForActivityResult
        val data = result.data ?: return@rememberLauncherForActivityResult
        // A result without the extra is ignored and the stored value is left as it was.
        if (!data.hasExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)) return@rememberLauncherForActivityResult
        @Suppress("DEPRECATION")
        val picked = data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        // When the extra is present but holds a null URI, the user picked the silent entry, so a
        // null becomes SILENT; a non-null pick is stored as its URI string.
        settings.set(targetSuccess, picked?.toString() ?: CommandSoundChoice.SILENT)
        revision++
    }

    Column {
        Text("صدا و لرزش نتیجه فرمان")
        Text("این تنظیمات فقط برای حساب جاری روی همین دستگاه ذخیره می‌شود.")
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = selectedSuccess,
                onClick = { selectedSuccess = true },
                label = { Text("موفق") },
                modifier = Modifier.weight(1f),
            )
            FilterChip(
                selected = !selectedSuccess,
                onClick = { selectedSuccess = false },
                label = { Text("خطا") },
                modifier = Modifier.weight(1f),
            )
        }
        val success = selectedSuccess
        Text(if (success) "عملیات موفق" else "عملیات ناموفق یا تأییدنشده")
        // Keyed on revision and success, so both a chip switch and any write force a fresh read;
        // without revision++ the switch would keep showing the old state.
        val vibrationEnabled = remember(revision, success) { settings.vibrationEnabled(success) }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(if (success) "لرزش هنگام موفقیت" else "لرزش هنگام خطا")
            Switch(checked = vibrationEnabled, onCheckedChange = {
                settings.setVibration(success, it)
                revision++
            })
        }
        val current = remember(revision, success) { settings.get(success) }
        // The title comes from CommandSoundChoice.title for app-defined values. For other values
        // it is a fixed label when the URI is the platform default. Otherwise it is the ringtone's
        // own title, and if that is null or the lookup throws, it falls back to a generic label.
        val title = remember(current) {
            CommandSoundChoice.title(current)
                ?: if (RingtoneManager.isDefault(Uri.parse(current))) "اعلان پیش‌فرض دستگاه"
                else runCatching { RingtoneManager.getRingtone(context, Uri.parse(current))?.getTitle(context) }.getOrNull() ?: "صدای انتخاب‌شده"
        }
        Text("صدا: $title")
        FlowRow {
            TextButton(onClick = { settings.reset(success); revision++ }) { Text("پیش‌فرض اپ") }
            TextButton(onClick = {
                pendingSuccess = success
                val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                    putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                    putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                    putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
                    putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    // Passing the current value lets the picker preselect it; SILENT maps to null,
                    // which the picker shows as silent.
                    putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, commandSoundUri(context, current))
                    putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, if (success) "صدای موفقیت" else "صدای خطا")
                }
                runCatching { ringtoneLauncher.launch(intent) }.onFailure {
                    // launch can throw when no activity handles the picker intent, so the pending
                    // target is cleared and a toast is shown instead.
                    pendingSuccess = null
                    Toast.makeText(context, "انتخابگر صدا روی این دستگاه در دسترس نیست", Toast.LENGTH_SHORT).show()
                }
            }) { Text("انتخاب صدای سیستم") }
            TextButton(onClick = { settings.set(success, CommandSoundChoice.SYSTEM_DEFAULT); revision++ }) { Text("پیش‌فرض سیستم") }
            TextButton(onClick = { settings.set(success, CommandSoundChoice.SILENT); revision++ }) { Text("بی‌صدا") }
        }
    }
}

// Maps a stored sound value to the URI the ringtone picker should show as current; null means silent.
internal fun commandSoundUri(context: Context, value: String): Uri? = when {
    // A blank stored value is treated like SILENT.
    value.isBlank() || value == CommandSoundChoice.SILENT -> null
    value == CommandSoundChoice.SYSTEM_DEFAULT -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    CommandSoundChoice.resourceName(value) != null -> Uri.parse("android.resource://${context.packageName}/raw/${CommandSoundChoice.resourceName(value)}")
    else -> Uri.parse(value)
}
