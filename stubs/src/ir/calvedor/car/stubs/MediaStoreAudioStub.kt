// STAND-IN, NOT THE REAL THING. The device's media library (MediaStore's audio table) as a tiny
// ContentProvider for Robolectric, which has none: a few audio rows (_ID, TITLE, ARTIST, DURATION,
// IS_MUSIC) whose content URIs open short WAV files written at run time (wav()). Registered for the
// "media" authority by the tests and the start command (install()), never by the app.
package ir.calvedor.car.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Audio.Media
import org.robolectric.Robolectric
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

class MediaStoreAudioStub : ContentProvider() {
    class Row(val id: Long, val title: String, val artist: String, val file: File, val durationMs: Long, val isMusic: Boolean = true)

    val rows = mutableListOf<Row>()

    /** Adds a song row backed by [file] (a WAV from [wav], or any bytes for a broken file). */
    fun add(id: Long, title: String, artist: String, file: File, durationMs: Long = 1_000, isMusic: Boolean = true) =
        apply { rows += Row(id, title, artist, file, durationMs, isMusic) }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(Media._ID, Media.TITLE, Media.ARTIST, Media.DURATION, Media.IS_MUSIC)
        val id = uri.lastPathSegment?.toLongOrNull()
        val cursor = MatrixCursor(columns)
        rows.filter { (id == null || it.id == id) && (it.isMusic || selection?.contains(Media.IS_MUSIC) != true) }
            .sortedBy { it.title }
            .forEach { row ->
                cursor.addRow(columns.map {
                    when (it) {
                        Media._ID -> row.id
                        Media.TITLE -> row.title
                        Media.ARTIST -> row.artist
                        Media.DURATION -> row.durationMs
                        Media.IS_MUSIC -> if (row.isMusic) 1 else 0
                        else -> null
                    }
                })
            }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = rows.find { it.id == ContentUris.parseId(uri) } ?: throw FileNotFoundException(uri.toString())
        return readOnly(row.file)
    }

    override fun getType(uri: Uri) = "audio/x-wav"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * The file opened for reading. Its close is left to the JVM: Robolectric's own close of a
         * ParcelFileDescriptor needs java.io opened to it on JDK 17, and fails (a player error) without.
         */
        fun readOnly(file: File): ParcelFileDescriptor =
            object : ParcelFileDescriptor(open(file, MODE_READ_ONLY)) { override fun close() {} }

        fun install(): MediaStoreAudioStub = Robolectric.setupContentProvider(MediaStoreAudioStub::class.java, "media")

        /** Writes a mono 16-bit 8 kHz PCM WAV of a quiet 440 Hz tone lasting [millis]. */
        fun wav(file: File, millis: Long = 1_000): File {
            val rate = 8_000
            val samples = (rate * millis / 1_000).toInt()
            val data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            data.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(samples * 2)
            repeat(samples) { data.putShort((2_000 * sin(2 * Math.PI * 440 * it / rate)).toInt().toShort()) }
            file.parentFile?.mkdirs()
            file.writeBytes(data.array())
            return file
        }
    }
}
