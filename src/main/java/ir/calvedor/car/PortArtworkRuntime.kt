/*
 * Keeps one process-wide ArtworkStore, rooted in files/port_artwork, that downloads artwork with
 * OkHttp and checks the bytes decode as an image before the store keeps them. get creates the
 * single instance with the application context. retry asks the store to retry and then bumps
 * revisions so observers fetch their keys again. bitmap decodes a file that is already on disk.
 */
package ir.calvedor.car

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import ir.calvedor.car.data.ArtworkStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The app's one artwork store, over files/port_artwork, fetching manifest.json and
 * objects/<sha256>.<ext> from BuildConfig.ARTWORK_BASE_URL.
 */
internal class PortArtworkRuntime private constructor(context: Context) {
    /**
     * One client is shared by every fetch of the single instance.
     */
    private val client = OkHttpClient()
    private val _revisions = MutableStateFlow(0)

    /** Bumped by every retry, so the images watch their keys afresh. */
    val revisions: StateFlow<Int> = _revisions.asStateFlow()

    /**
     * The fetch lambda ignores the store's third argument. validateImage reports failure only by
     * throwing IOException.
     */
    val store = ArtworkStore(
        directory = File(context.filesDir, "port_artwork"),
        fetch = { path, maxBytes, _ -> fetch(path, maxBytes) },
        validateImage = { bytes ->
            // A bounds-only decode tells whether the bytes are an image without decoding pixels.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            if (options.outWidth <= 0 || options.outHeight <= 0) throw IOException("Not an image")
        },
    )

    /**
     * The revision is bumped only after store.retry returns, so observers re-read once the retry
     * has finished.
     */
    suspend fun retry() {
        store.retry()
        _revisions.update { it + 1 }
    }

    /**
     * decodeFile returns null for files it cannot decode; turning that into IOException gives
     * callers one failure type.
     */
    fun bitmap(file: File): Bitmap =
        BitmapFactory.decodeFile(file.path) ?: throw IOException("Undecodable artwork ${file.name}")

    // Reads at most maxBytes; a longer body is refused.
    private suspend fun fetch(path: String, maxBytes: Int): ByteArray = withContext(Dispatchers.IO) {
        // The path is appended to the base URL with no separator, so it must supply any slash it
        // needs.
        val request = Request.Builder().url(BuildConfig.ARTWORK_BASE_URL + path).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val body = response.body ?: throw IOException("Empty artwork response")
            // contentLength is -1 when the length is unknown, which passes this check, so the read
            // loop below enforces the limit in that case.
            if (body.contentLength() > maxBytes) throw IOException("Artwork too large")
            val output = ByteArrayOutputStream()
            body.byteStream().use { input ->
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    // Checked after each write, so at most one 8 KiB buffer past maxBytes is read
                    // before refusing; a body of exactly maxBytes is accepted.
                    if (output.size() > maxBytes) throw IOException("Artwork too large")
                }
            }
            output.toByteArray()
        }
    }

    companion object {
        @Volatile
        private var instance: PortArtworkRuntime? = null

        /**
         * Double-checked locking: the volatile field is read without the lock, and only the first
         * caller to get the lock builds the instance. applicationContext keeps the singleton from
         * holding an Activity.
         */
        fun get(context: Context): PortArtworkRuntime = instance ?: synchronized(this) {
            instance ?: PortArtworkRuntime(context.applicationContext).also { instance = it }
        }
    }
}
