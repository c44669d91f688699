package ir.calvedor.car

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

/** Vibrates for a command outcome when the account has vibration on for it. */
internal class CommandVibration(private val context: Context) {
    private val vibrator: Vibrator? = context.getSystemService(Vibrator::class.java)

    fun play(username: String, success: Boolean) {
        if (!CommandSoundSettings(context, username).vibrationEnabled(success)) return
        val vibrator = vibrator?.takeIf { it.hasVibrator() } ?: return
        // One short pulse for success, two longer ones for a failure.
        val pattern = if (success) longArrayOf(0, 80) else longArrayOf(0, 160, 120, 160)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
            @Suppress("DEPRECATION") vibrator.vibrate(pattern, -1)
        }
    }

    fun stop() {
        vibrator?.cancel()
    }
}
