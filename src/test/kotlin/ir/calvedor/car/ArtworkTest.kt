/*
 * Tests the port artwork pipeline in two ways. End to end, it launches the app against the stub
 * API server and reads which painter a port card draws: a BitmapPainter is a decoded picture, and
 * a VectorPainter is the fallback icon. Directly, it builds ArtworkStore instances over
 * FakeArtServer, whose fetch serves an in-memory map. The UI helpers find the port's name in the
 * semantics tree, climb two layout levels to the card row, and pull the painters out of its
 * PainterElement modifiers by reflection. The store tests cover the cached index across restarts,
 * refused manifests and objects, and manifest timing driven by an injected clock.
 */
package ir.calvedor.car

import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.gson.JsonParser
import ir.calvedor.car.data.ArtworkStore
import ir.calvedor.car.data.artworkDigest
import ir.calvedor.car.stubs.StubApiServer
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.io.IOException
import java.net.URL
import java.nio.file.Files

/**
 * The only catalog key that publish lists in the manifest, and the key that shown() watches by
 * default.
 */
private const val FAN_KEY = "assets/images/iot_day_v1/fan.webp"

/** The painters drawn in the port card row whose name is [name] (its artwork box sits beside the name). */
private fun AppDriver.paintersBeside(name: String): List<Painter> {
    // lastOrNull takes the match in the topmost window, as AppDriver.click does. When there is no
    // match it returns an empty list instead of failing, so waitFor loops can poll before the card
    // exists.
    val text = nodes().lastOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == name } } ?: return emptyList()
    // The children list is read by reflection through the getter's internal name, and the tree is
    // walked depth first from the given node.
    @Suppress("UNCHECKED_CAST")
    fun tree(n: LayoutInfo): List<LayoutInfo> = listOf(n) + (n.javaClass.getMethod("getChildren\$ui_release").invoke(n) as List<LayoutInfo>).flatMap(::tree)
    // The grandparent of the text's layout node is taken as the row that holds both the name and
    // the artwork box, and !! throws if either parent is missing. Only PainterElement modifiers
    // are kept, and their private painter field is read.
    return tree(text.layoutInfo.parentInfo!!.parentInfo!!).flatMap { it.getModifierInfo() }.map { it.modifier }
        .filter { it.javaClass.simpleName == "PainterElement" }
        .map { e -> e.javaClass.getDeclaredField("painter").apply { isAccessible = true }.get(e) as Painter }
}

/** Where the picture shown beside [name] was decoded from (Robolectric names a decoded file in its description). */
private fun AppDriver.pictureBeside(name: String): String? = paintersBeside(name).filterIsInstance<BitmapPainter>().firstOrNull()?.let { p ->
    val image = BitmapPainter::class.java.getDeclaredField("image").apply { isAccessible = true }.get(p) as ImageBitmap
    // The shadow bitmap's description serves as the source marker, and showsFanBeside searches it
    // for a digest.
    shadowOf(image.asAndroidBitmap()).description
}

/** The digests (day and night) of the fan pictures in the stand-in's manifest. */
private fun fanDigests(): List<String> = JsonParser.parseString(URL(BuildConfig.ARTWORK_BASE_URL + "manifest.json").readText())
    .asJsonObject["images"].asJsonObject.entrySet().filter { it.key.endsWith("/fan.webp") }.map { it.value.asJsonObject["sha256"].asString }

/**
 * False both when no bitmap is drawn beside the name and when the drawn one's description holds
 * none of the given digests.
 */
private fun AppDriver.showsFanBeside(name: String, fan: List<String>) = pictureBeside(name)?.let { d -> fan.any { d.contains(it) } } == true

/** A stand-in for the artwork server as ArtworkStore's fetch sees it. */
private class FakeArtServer {
    /**
     * Maps a requested path to the bytes returned. A path missing here fails with an IOException,
     * as a 404 would.
     */
    val files = HashMap<String, ByteArray>()
    /**
     * Every path requested, in order, including requests made while down, so tests can count
     * manifest fetches.
     */
    val calls = ArrayList<String>()
    /**
     * When true, every fetch throws before the map is consulted.
     */
    var down = false

    /**
     * Stores the object under its own digest and rewrites the manifest to list only FAN_KEY. size,
     * schema and padding are spliced into the JSON as raw text. For the nine-byte picture, size
     * defaults to 9, while size = "9.0" publishes a fractional number and 10 publishes a wrong
     * one.
     */
    fun publish(bytes: ByteArray, size: String = bytes.size.toString(), schema: String = "1", padding: Int = 0) {
        val sha = artworkDigest(bytes)
        files["objects/$sha.png"] = bytes
        files["manifest.json"] = """{"schemaVersion":"$schema","pad":"${"x".repeat(padding)}","images":{"$FAN_KEY":{"sha256":"$sha","extension":"png","size":$size}}}""".toByteArray()
    }

    /**
     * The fetch ignores its second and third arguments. validate defaults to accepting any bytes,
     * and now defaults to a clock fixed at zero, so time only moves when a test supplies a clock.
     */
    fun store(dir: File, validate: (ByteArray) -> Unit = {}, now: () -> Long = { 0L }) = ArtworkStore(dir, { path, _, _ ->
        calls += path
        if (down) throw IOException("down")
        files[path] ?: throw IOException("404")
    }, validate, now)
}

/**
 * Each call gives a new empty directory, so a store built on it starts with no index.
 */
private fun tempDir(): File = Files.createTempDirectory("art").toFile()

/**
 * Collects everything watch emits for the key, blocking the test thread until the flow completes.
 * An empty list means nothing was shown.
 */
private fun ArtworkStore.shown(key: String = FAN_KEY): List<File> = runBlocking { watch(key).toList() }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class ArtworkTest {
    private lateinit var server: StubApiServer
    /**
     * Nine bytes whose digest names the object. The other-digest case swaps in another nine-byte
     * body, so only the hash differs.
     */
    private val picture = "a picture".toByteArray()

    @Before
    fun setUp() {
        // One artwork store per app: the next test's app gets its own.
        PortArtworkRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // TestServer.fresh also resets the shared app state and brings the stub up with its
        // default timings before each test.
        server = TestServer.fresh()
    }

    @Test
    fun fanPortShowsTheFanArtworkAndAPortWhoseIconTypeIsFanToo() {
        // Gives port p-101 the icon type fan on the stub, which is what the second waitFor below
        // relies on.
        server.setPortIcon("p-101", "fan")
        // Read before launch so the check accepts either the day or the night variant.
        val fan = fanDigests()
        val app = AppDriver.launch().toBusPorts(server)
        app.waitFor("the fan artwork") { app.showsFanBeside("فن تهویه", fan) }
        // "چراغ سقف" names a light, but the API gives its icon type as fan.
        app.waitFor("the roof light's fan artwork") { app.showsFanBeside("چراغ سقف", fan) }
    }

    @Test
    fun corruptArtworkIsRefusedAndTheIconShows() {
        val fan = fanDigests()
        // The digests are read first, before the stub starts serving bad bytes for the fan.
        server.corruptArtwork("fan")
        val app = AppDriver.launch().toBusPorts(server)
        // Waits until the object was actually requested, so its later absence shows a refusal and
        // not a download still pending.
        app.waitFor("the fan download") { server.requestLog.any { r -> fan.any { r.path.contains("objects/$it") } } }
        // The light's picture arriving, plus another half second, gives the fan's download time to
        // be handled before asserting that no decoded picture is drawn.
        app.waitFor("the light artwork") { app.pictureBeside("چراغ سقف") != null }
        app.idle(500)
        assertEquals(null, app.pictureBeside("فن تهویه"))
        assertTrue(app.paintersBeside("فن تهویه").any { it is VectorPainter })
        // Once the stand-in serves it right, the app tries again when it resumes.
        server.restoreArtwork()
        app.controller.pause().resume()
        app.waitFor("the fan artwork after the retry") { app.showsFanBeside("فن تهویه", fan) }
    }

    @Test
    fun storeKeepsAVerifiedPictureAndItsIndexForTheNextStart() {
        val dir = tempDir()
        val art = FakeArtServer().apply { publish(picture) }
        // single() also asserts that exactly one file was emitted for the fan key.
        val first = art.store(dir).shown().single()
        assertTrue(first.readBytes().contentEquals(picture))
        // This index is what lets the next start show the picture without fetching the manifest.
        assertTrue(File(dir, "index.json").isFile)
        // Offline, the next start shows the picture from its index; a key outside the catalog shows nothing.
        art.down = true
        assertEquals(listOf(first), art.store(dir).shown())
        assertEquals(emptyList<File>(), art.store(dir).shown("assets/images/iot_day_v1/rocket.webp"))
        // A cached file that no longer matches its digest is not shown.
        first.writeText("tampered")
        assertEquals(emptyList<File>(), art.store(dir).shown())
    }

    @Test
    fun storeRefusesBadManifestsAndObjects() {
        // Each case publishes a manifest that must yield no file at all, and its name is passed as
        // the assertion message so a failure names it. A padding of 131072 characters alone
        // reaches 128 KiB, so that manifest is over the limit.
        val refused = mapOf<String, FakeArtServer.() -> Unit>(
            "schema 2" to { publish(picture, schema = "2") },
            "manifest over 128 KiB" to { publish(picture, padding = 131072) },
            "size as a fraction" to { publish(picture, size = "${picture.size}.0") },
            "other size" to { publish(picture, size = "${picture.size + 1}") },
            "other digest" to { publish(picture); files.replaceAll { k, v -> if (k.startsWith("objects/")) "a pictura".toByteArray() else v } },
        )
        refused.forEach { (case, setUp) -> assertEquals(case, emptyList<File>(), FakeArtServer().apply(setUp).store(tempDir()).shown()) }
        // A manifest and object that pass every other check are still refused when the validate
        // hook throws, as a decoder would on bytes that are not an image.
        val notAnImage = FakeArtServer().apply { publish(picture) }.store(tempDir(), validate = { throw IOException("not an image") })
        assertEquals(emptyList<File>(), notAnImage.shown())
    }

    @Test
    fun failedManifestIsFetchedAgainOnlyAfterTheBackoffOrARetry() {
        // A local var read through the now lambda, so assigning to it moves the store's time.
        var clock = 0L
        val art = FakeArtServer().apply { publish(picture); down = true }
        val store = art.store(tempDir(), now = { clock })
        // This first call fails on the manifest while the server is down.
        assertEquals(emptyList<File>(), store.shown())
        // At 59 seconds the server is back, yet the store does not fetch again, and the manifest
        // count stays at one.
        clock = 59_000
        art.down = false
        assertEquals(emptyList<File>(), store.shown())
        assertEquals(1, art.calls.count { it == "manifest.json" })
        // retry lets the next watch fetch the manifest straight away despite the earlier failure.
        runBlocking { store.retry() }
        assertEquals(1, store.shown().size)
        // A good manifest is kept for six hours.
        clock += 6 * 3_600_000L - 1
        store.shown()
        assertEquals(2, art.calls.count { it == "manifest.json" })
        clock += 1
        store.shown()
        assertEquals(3, art.calls.count { it == "manifest.json" })
        // Refreshing the manifest does not download the unchanged object again: there is at most
        // one objects/ request in all.
        assertFalse(art.calls.count { it.startsWith("objects/") } > 1)
    }
}
