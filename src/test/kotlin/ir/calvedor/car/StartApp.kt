package ir.calvedor.car

import ir.calvedor.car.stubs.DocumentTreeStub
import ir.calvedor.car.stubs.MediaStoreAudioStub
import ir.calvedor.car.stubs.UpdateArchiveStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): the API stand-in on 127.0.0.1, the keystore, media-library,
 * document-tree and update-archive stand-ins, then MainActivity under Robolectric; prints what the
 * first screen shows and writes a PNG of it.
 * Not part of the test suite (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = TestServer.fresh()
        // The update archive the stand-in serves, signed like the installed app.
        UpdateArchiveStub.serve(server, RuntimeEnvironment.getApplication())
        println("API stand-in: ${server.url}")
        // The device's media library (two songs) and a folder for the folder picker, as stand-ins.
        val media = java.io.File("target/start-media")
        MediaStoreAudioStub.install().add(1, "Alpha", "Stand-in", MediaStoreAudioStub.wav(media.resolve("alpha.wav"), 30_000), 30_000)
            .add(2, "Bravo", "Stand-in", MediaStoreAudioStub.wav(media.resolve("bravo.wav"), 30_000), 30_000)
        DocumentTreeStub.install(media.resolve("Road Trip").also { MediaStoreAudioStub.wav(it.resolve("Delta.wav")) })
        val app = AppDriver.launch()
        app.idle(500)
        println("First screen shows: ${app.texts()}")
        println("Screenshot: ${app.png("start-screen").absolutePath}")
    }
}
