package ir.calvedor.car

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import ir.calvedor.car.stubs.AndroidKeyStoreStub
import ir.calvedor.car.stubs.StubApiServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/** The API stand-in, started once per test JVM on the port that BuildConfig's API URL names. */
object TestServer {
    val server: StubApiServer by lazy {
        StubApiServer().start(java.net.URI(BuildConfig.API_BASE_URL).port).also { it.printRequests = false }
    }

    fun fresh(): StubApiServer {
        freshApp()
        return server.apply { reset(); up(); tokenLifetimeSeconds = 3600; commandDelayMillis = 300; silentExpiryMillis = 0; setUpdateArchive(null); updatePauseMillis = 0; portListPauses.clear() }
    }
}

/**
 * Each test starts clean: the view models' factory is a static singleton that would keep an
 * earlier test's Application (and with it that test's stores and session).
 */
fun freshApp() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    wakeComposeDispatchers()
    AndroidKeyStoreStub.install()
    AppDriver.launched.clear()
}

/**
 * Compose's main-thread dispatchers outlive a test; one that ended with a wake-up posted keeps
 * waiting for that message, which Robolectric's reset dropped, and with it every later state
 * change would stay unseen. Their flags are cleared and their queues woken again.
 */
private fun wakeComposeDispatchers() {
    for (context in listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread)) {
        val dispatcher = context[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
    }
}

/** Drives MainActivity the way a user does: reads the texts on screen, taps them, types into fields. */
class AppDriver(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    /** Every Compose root: the activity's and each open dialog's window. */
    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val field = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val views = (field.get(global) as List<View>).toList()
        return views.flatMap { find(it) }
    }

    private fun find(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    fun nodes(): List<SemanticsNode> = roots().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun labels(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { labels(it) }

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    /** Lets the main looper, Compose frames and the stand-in's answers move on by [millis]. */
    fun idle(millis: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    fun waitFor(what: String, timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; on screen: ${texts()}")
            Thread.sleep(20)
        }
    }

    fun waitForText(text: String, timeoutMillis: Long = 15_000) = waitFor("\"$text\"", timeoutMillis) { shows(text) }

    /** Taps the nearest clickable node that holds [text] (the last one found, i.e. the topmost window). */
    fun click(text: String, exact: Boolean = false) {
        val node = nodes().lastOrNull { n -> labels(n).any { if (exact) it == text else it.contains(text) } }
            ?: throw AssertionError("no \"$text\" on screen: ${texts()}")
        var n: SemanticsNode? = node
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.OnClick) ?: throw AssertionError("\"$text\" is not clickable")
        action.action?.invoke()
        idle()
    }

    /** Types into the text field whose label or hint holds [label], or the only/first one. */
    fun type(value: String, label: String? = null) {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val field = (if (label == null) fields.firstOrNull() else fields.firstOrNull { f -> all(f).any { n -> labels(n).any { it.contains(label) } } })
            ?: throw AssertionError("no text field ${label.orEmpty()} on screen: ${texts()}")
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
    }

    fun png(name: String): File {
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File("target/$name.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }

    fun unlock(pin: String = "1111") {
        waitForText("رمز ورود")
        pin.forEach { click(it.toString().toPersianDigitsForTest(), exact = true) }
    }

    fun recreate(): AppDriver = launch()

    companion object {
        internal val launched = mutableListOf<ActivityController<MainActivity>>()

        fun launch(): AppDriver {
            val driver = AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup())
            launched += driver.controller
            driver.idle()
            return driver
        }

        /** Ends each activity that this test launched and left open, and with it its music player. */
        fun endAll() = launched.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    }
}

private fun String.toPersianDigitsForTest(): String = map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")
