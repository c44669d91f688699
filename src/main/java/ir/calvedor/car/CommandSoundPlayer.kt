/*
 * Plays one sound at a time for a command outcome. play first stops whatever is still sounding,
 * then reads the account's stored choice for success or failure from CommandSoundSettings and
 * turns it into a URI with commandSoundUri. The started Ringtone is kept in current so that stop
 * can end it.
 */
package ir.calvedor.car

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager

/** Plays the account's sound for a command outcome; silent plays nothing. */
internal class CommandSoundPlayer(private val context: Context) {
    /**
     * The last ringtone started, or null after stop or a failed start.
     */
    private var current: Ringtone? = null

    fun play(username: String, success: Boolean) {
        stop()
        // A null URI returns here with nothing playing. current was already cleared by stop above.
        val uri = commandSoundUri(context, CommandSoundSettings(context, username).get(success)) ?: return
        // Any exception while getting or starting the ringtone leaves current null instead of
        // reaching the caller.
        current = runCatching {
            RingtoneManager.getRingtone(context, uri)?.apply {
                audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                play()
            }
        }.getOrNull()
    }

    fun stop() {
        current?.stop()
        current = null
    }
}
