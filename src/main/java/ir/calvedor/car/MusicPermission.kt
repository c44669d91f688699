package ir.calvedor.car

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * The permission that lets the app read the device's songs: READ_MEDIA_AUDIO from Android 13,
 * READ_EXTERNAL_STORAGE before it.
 */
internal fun audioPermission(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_AUDIO
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }

internal fun hasPermission(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/** Asks for the audio permission; the scan runs as soon as it is granted, a refusal is only reported. */
@Composable
internal fun rememberScanPermissionLauncher(vm: MusicPlayerViewModel): ManagedActivityResultLauncher<String, Boolean> {
    val context = LocalContext.current
    return rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            vm.scan()
        } else {
            Toast.makeText(context, "بدون اجازه دسترسی، آهنگ‌های حافظه خوانده نمی‌شوند", Toast.LENGTH_LONG).show()
        }
    }
}
