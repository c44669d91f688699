package ir.calvedor.car

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Robolectric's AudioTrack counts each written frame as heard at once, so a song ran to its end
 * as fast as the player's own thread could decode it, racing the test's steps. Here the head
 * moves with the test's clock while the track plays, as a device's does, never past what was
 * written.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @field:RealObject private lateinit var track: AudioTrack
    private var heardFrames = 0L
    private var playingSince = -1L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val sincePlay = if (playingSince < 0) 0 else (SystemClock.uptimeMillis() - playingSince) * track.sampleRate / 1000
        return minOf(super.getPlaybackHeadPosition().toLong(), heardFrames + sincePlay).toInt()
    }

    @Implementation
    override fun play() {
        super.play()
        if (playingSince < 0) playingSince = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() {
        heardFrames = getPlaybackHeadPosition().toLong()
        playingSince = -1
    }

    @Implementation
    override fun flush() {
        super.flush()
        heardFrames = 0
        if (playingSince >= 0) playingSince = SystemClock.uptimeMillis()
    }
}
