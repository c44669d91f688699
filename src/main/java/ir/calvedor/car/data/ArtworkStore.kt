/*
 * Keeps a disk cache of catalog artwork checked by SHA-256 and refreshes it from a remote manifest
 * through the injected fetch function. watch first emits a cached file whose size and digest match
 * index.json, then reads the manifest, downloads and validates a newer object, rewrites the index
 * and emits that file. indexMutex guards the lazily loaded index map, manifestMutex guards the
 * manifest and its timestamps, and a per-filename mutex lets one download of each object run at a
 * time. Every file is written through a staging .part file, with a .bak copy to fall back on when
 * replacing fails.
 */
package ir.calvedor.car.data

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ArtworkStore(
    private val directory: File,
    private val fetch: suspend (String, Int, Boolean) -> ByteArray,
    private val validateImage: (ByteArray) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val indexMutex = Mutex()
    private val manifestMutex = Mutex()
    /**
     * Holds one mutex per object filename, created on first use and kept afterwards.
     */
    private val downloads = ConcurrentHashMap<String, Mutex>()
    /**
     * Entries parsed from index.json; read and changed only while indexMutex is held.
     */
    private val local = linkedMapOf<String, ArtworkEntry>()
    private var indexLoaded = false
    /**
     * Last manifest parsed successfully; empty until the first success.
     */
    private var remote: Map<String, ArtworkEntry> = emptyMap()
    private var lastSuccess: Long? = null
    private var lastAttempt: Long? = null

    /** Returns one cached image immediately, then an independently verified replacement if needed. */
    fun watch(key: String): Flow<File> = flow {
        // A key outside the catalog produces an empty flow.
        if (key !in PortArtworkCatalog.keys) return@flow
        try {
            val cached = indexMutex.withLock {
                readIndex()
                cached(local[key])
            }
            if (cached != null) emit(cached)
            // With no manifest entry for the key, the flow ends after any cached emission.
            val entry = manifest()[key] ?: return@flow
            val downloaded = download(entry) ?: return@flow
            indexMutex.withLock {
                // The index is also rewritten when the entry is unchanged but its file failed
                // verification and has now been downloaded again.
                if (local[key] != entry || cached == null) {
                    // The new index is written from a copy, and local changes only after the write
                    // succeeds, so memory and disk stay in step.
                    val next = local.toMutableMap().also { it[key] = entry }
                    atomicWrite(
                        File(directory, "index.json"),
                        JsonObject()
                            .also { root -> next.forEach { (id, value) -> root.add(id, value.json()) } }
                            .toString().encodeToByteArray(),
                    )
                    local[key] = entry
                }
            }
            // File equality compares paths, so an unchanged entry resolves to the same path and is
            // not emitted twice.
            if (downloaded != cached) emit(downloaded)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the collecting coroutine still stops.
            throw e
        } catch (e: Exception) {
            // Failures end the flow without an error.
        }
    }.flowOn(Dispatchers.IO)

    /** Clears the attempt backoff so a failed manifest fetch can be repeated at once. */
    suspend fun retry() { manifestMutex.withLock { lastAttempt = null } }

    private fun readIndex() {
        if (indexLoaded) return
        // If this throws, indexLoaded stays false and the next watch tries to load again.
        check(directory.isDirectory || directory.mkdirs())
        val index = File(directory, "index.json")
        val backup = File(directory, "index.json.bak")
        // Restores the backup that atomicWrite leaves when it stops after moving the old index
        // aside.
        if (!index.exists() && backup.exists()) check(backup.renameTo(index))
        // A missing or unreadable index is absorbed here and leaves local empty, and the inner
        // runCatching skips single bad entries. indexLoaded is set even then, so the file is read
        // once.
        runCatching {
            require(index.length() <= MAX_MANIFEST_BYTES)
            JsonParser.parseString(index.readText()).asJsonObject.also { root ->
                PortArtworkCatalog.keys.forEach { key ->
                    root[key]?.let { runCatching { local[key] = ArtworkEntry.parse(it.asJsonObject) } }
                }
            }
        }
        indexLoaded = true
    }

    /**
     * A file counts only if its length and digest match the entry; any read error yields null.
     */
    private fun cached(entry: ArtworkEntry?): File? = entry?.runCatching {
        File(directory, filename).takeIf { file ->
            file.isFile && file.length() == size.toLong() &&
                artworkDigest(file.readBytes()) == sha256
        }
    }?.getOrNull()

    private suspend fun manifest(): Map<String, ArtworkEntry> = manifestMutex.withLock {
        val time = now()
        // A recent success or a recent failed attempt reuses the last known manifest.
        lastSuccess?.let { if (time - it in 0 until REFRESH_INTERVAL_MILLIS) return@withLock remote }
        lastAttempt?.let { if (time - it in 0 until ATTEMPT_BACKOFF_MILLIS) return@withLock remote }
        // Set before fetching so a failure also starts the 60-second backoff.
        lastAttempt = time
        try {
            val bytes = fetch("manifest.json", MAX_MANIFEST_BYTES, true)
            // The limit is passed to fetch and checked again on the returned bytes.
            require(bytes.size <= MAX_MANIFEST_BYTES)
            val root = JsonParser.parseString(bytes.decodeToString()).asJsonObject
            require(root["schemaVersion"].asString == "1")
            val images = root["images"].asJsonObject
            // Unknown keys are dropped, but one invalid entry throws, so the whole refresh is
            // discarded and the previous manifest is kept.
            remote = PortArtworkCatalog.keys.mapNotNull { key ->
                images[key]?.let { key to ArtworkEntry.parse(it.asJsonObject) }
            }.toMap()
            lastSuccess = now()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Keep the previous manifest.
        }
        remote
    }

    private suspend fun download(entry: ArtworkEntry): File? {
        // Concurrent watchers needing the same filename wait here, and the later one finds the
        // file already cached.
        downloads.getOrPut(entry.filename) { Mutex() }.withLock {
            cached(entry)?.let { return it }
            val bytes = try {
                fetch("objects/${entry.filename}", entry.size, false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return null
            }
            return try {
                // Size and digest are checked before the bytes reach validateImage.
                require(bytes.size == entry.size && artworkDigest(bytes) == entry.sha256)
                validateImage(bytes)
                // Cancellation is checked once more before the file is committed to disk.
                coroutineContext.ensureActive()
                File(directory, entry.filename).also { atomicWrite(it, bytes) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        }
    }

    @Throws(IOException::class)
    private fun atomicWrite(file: File, bytes: ByteArray) {
        val staging = File("${file.path}.part")
        val backup = File("${file.path}.bak")
        try {
            // The data is synced to disk before any rename makes it visible.
            staging.outputStream().use { it.write(bytes); it.fd.sync() }
            // When the first rename fails and the target exists, the target is moved to .bak, the
            // rename is retried and the old file is put back if that fails too.
            if (!staging.renameTo(file)) {
                if (file.exists()) {
                    if (backup.exists() && !backup.delete()) throw IOException("Artwork backup unavailable")
                    check(file.renameTo(backup))
                }
                if (!staging.renameTo(file)) {
                    backup.renameTo(file)
                    throw IOException("Artwork commit failed")
                }
            }
            // Deleting the staging file in finally does nothing after a successful rename.
            backup.delete()
        } finally { staging.delete() }
    }
}

/**
 * 128 KiB cap for the downloaded manifest and for the local index file.
 */
private const val MAX_MANIFEST_BYTES = 131072
/**
 * Six hours between successful manifest refreshes.
 */
private const val REFRESH_INTERVAL_MILLIS = 21_600_000L
/**
 * One minute of backoff after a manifest attempt.
 */
private const val ATTEMPT_BACKOFF_MILLIS = 60_000L

/**
 * Two hex digits per byte give the 64 lowercase characters ArtworkEntry requires.
 */
fun artworkDigest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
