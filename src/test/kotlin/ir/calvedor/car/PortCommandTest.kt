package ir.calvedor.car

import android.media.AudioManager
import android.net.Uri
import android.os.Vibrator
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import ir.calvedor.car.SignInSteps.openOrganizations
import ir.calvedor.car.SignInSteps.signInByCode
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class PortCommandTest {
    private val server get() = TestServer.server
    private val players = mutableListOf<ShadowMediaPlayer>()
    private val vibrator get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator::class.java))

    @Before
    fun server() {
        TestServer.fresh()
        // The device plays the app's two sounds (a notification volume above zero).
        val context = RuntimeEnvironment.getApplication()
        context.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
        listOf("port_success", "port_failure").forEach { ShadowMediaPlayer.addMediaInfo(sound(it), ShadowMediaPlayer.MediaInfo(600_000, 0)) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    }

    private fun sound(name: String) =
        DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("android.resource://ir.calvedor.car/raw/$name"))

    private fun sounding(name: String) = players.any { it.dataSource == sound(name) && it.state == ShadowMediaPlayer.State.STARTED }

    @Test
    fun switchGoesOffAndOnThroughTheStagesWithGridSoundAndVibration() {
        val app = AppDriver.launch().toBusPorts(server)
        assertTrue(app.cardTexts("چراغ سقف").contains("روشن"))
        val tapSwitch = { app.card("چراغ سقف").clickables().last().tap() }
        var stages = app.stages()
        tapSwitch()
        app.waitFor("port off") { server.portIsOn("p-101") == false && CommandResultKind.FIRMWARE_CONFIRMED in stages }
        // QUEUED may pass before the state is read when the server answers at once (it is seen below, with the server gone).
        assertEquals(listOf(CommandResultKind.REQUEST_SENT, CommandResultKind.FIRMWARE_CONFIRMED), stages - CommandResultKind.QUEUED)
        assertTrue(app.cardTexts("چراغ سقف").contains("خاموش"))
        assertTrue(sounding("port_success"))
        assertEquals(listOf(0L, 80L), vibrator.pattern.toList())
        // The confirmed dialog closes by itself; the switch turns the port on again.
        app.waitFor("dialog closed") { !app.shows("فرمان با موفقیت اجرا شد") }
        app.portControl("چراغ سقف")
        app.waitFor("port on") { server.portIsOn("p-101") == true && app.cardTexts("چراغ سقف").contains("روشن") }
        // A TOGGLE port is flipped by the server and shows the state it reports.
        app.waitFor("dialog closed") { !app.shows("فرمان با موفقیت اجرا شد") }
        app.portControl("فن تهویه")
        app.waitFor("fan on") { server.portIsOn("p-102") == true && app.cardTexts("فن تهویه").contains("روشن") }
        // With the server gone the command waits in the queue, then fails to send.
        app.waitFor("dialog closed") { !app.shows("فرمان با موفقیت اجرا شد") }
        server.down()
        stages = app.stages()
        tapSwitch()
        app.waitForText("ارسال فرمان ناموفق بود")
        server.up()
        assertEquals(listOf(CommandResultKind.QUEUED, CommandResultKind.SEND_FAILED), stages)
        assertTrue(app.shows("ارسال درخواست ناموفق بود"))
        assertEquals(true, server.portIsOn("p-101"))
    }

    @Test
    fun pressReleasesPwmSetsItsPercentAndUsageListsThem() {
        val app = AppDriver.launch().toBusPorts(server)
        app.portControl("بوق")
        app.waitFor("pressed") { app.cardTexts("بوق").contains("روشن") }
        assertEquals(true, server.portIsOn("p-104"))
        // Released on screen after its time (1 s).
        app.idle(1_100)
        assertTrue(app.cardTexts("بوق").contains("خاموش"))
        app.waitFor("dialog closed") { !app.shows("فرمان با موفقیت اجرا شد") }
        app.card("چراغ سقف").tree().first { it.config.getOrNull(SemanticsActions.SetProgress) != null }
            .config[SemanticsActions.SetProgress].action!!.invoke(30f)
        app.waitFor("pwm 30") { server.portPwmValue("p-101") == 77 && app.cardTexts("چراغ سقف").contains("شدت ۳۰٪") }
        app.waitFor("dialog closed") { !app.shows("فرمان با موفقیت اجرا شد") }
        app.click("تنظیمات", exact = true)
        app.click("سیستم و بروزرسانی")
        app.click("آمار استفاده تجهیزات")
        app.waitForText("۱ فرمان")
        val texts = app.texts()
        assertTrue(texts.containsAll(listOf("بوق", "چراغ سقف", "۱ فرمان · ۰ دقیقه روشن")))
        assertTrue(texts.containsAll(listOf("فرمان بوق با موفقیت اجرا شد", "فرمان چراغ سقف با موفقیت اجرا شد")))
    }

    @Test
    fun sensitivePortAsksForThePinOffTheDashboardOnly() {
        val app = AppDriver.launch().toBusPorts(server)
        app.cardClick("چراغ سقف", "حساس؛ نیازمند پین")
        app.cardClick("چراغ سقف", "افزودن به منتخب‌ها")
        app.portControl("چراغ سقف")
        app.waitForText("تأیید فرمان حساس")
        app.click("انصراف")
        assertFalse(app.shows("تأیید فرمان حساس"))
        app.idle(500)
        assertEquals(true, server.portIsOn("p-101"))
        assertFalse(app.shows("در حال اجرای فرمان") || app.shows("فرمان با موفقیت اجرا شد"))
        // A wrong PIN is refused; the right one runs the command.
        app.portControl("چراغ سقف")
        app.type("1234", "رمز")
        app.click("تأیید", exact = true)
        app.waitForText("رمز اشتباه است")
        app.type("1111", "رمز")
        app.click("تأیید", exact = true)
        app.waitFor("port off") { server.portIsOn("p-101") == false && app.cardTexts("چراغ سقف").contains("خاموش") }
        assertFalse(app.shows("تأیید فرمان حساس"))
        // On the dashboard the same port runs without the PIN.
        app.waitFor("dialog closed") { !app.shows("فرمان با موفقیت اجرا شد") }
        repeat(2) { app.activity.onBackPressedDispatcher.onBackPressed(); app.idle() }
        app.waitForText("پورت‌ها و رویدادهای منتخب")
        app.portControl("چراغ سقف")
        app.waitFor("port on") { server.portIsOn("p-101") == true }
        assertFalse(app.shows("تأیید فرمان حساس"))

        // The port stays sensitive after logging out and in again.
        app.click("تنظیمات", exact = true)
        app.waitForText("تنظیمات ضبط")
        app.click("حساب و امنیت")
        app.click("خروج از برنامه")
        app.waitForText("ورود به حساب")
        app.signInByCode(server).openOrganizations(server).click("ناوگان حمل‌ونقل پارس")
        app.waitForText("چراغ سقف")
        app.portControl("چراغ سقف")
        app.waitForText("تأیید فرمان حساس")
    }

    @Test
    fun failingAndSilentControllersShowTheirOwnResultsWithTheSoundSettings() {
        val app = AppDriver.launch().toBusPorts(server)
        app.portControl("قفل مرکزی (بی‌پاسخ)")
        // The silent controller never answers: after 30 s of polling the result is unknown.
        app.waitForText("نتیجه فرمان نامشخص است", 60_000)
        assertTrue(app.shows("تأیید firmware دریافت نشد"))
        assertTrue(sounding("port_failure"))
        assertEquals(listOf(0L, 160L, 120L, 160L), vibrator.pattern.toList())
        app.click("بستن")
        // Failures made silent and without vibration in the sound settings.
        app.click("تنظیمات", exact = true)
        app.click("صدا و فرمان صوتی")
        app.click("خطا", exact = true)
        app.click("بی‌صدا")
        app.tapNear("لرزش هنگام خطا")
        app.click("بستن")
        ShadowVibrator.reset()
        app.portControl("پریز جلو (کنترلر خراب)")
        app.waitForText("اجرای فرمان ناموفق بود")
        assertTrue(app.shows("کنترلر فرمان را اجرا نکرد"))
        assertTrue(app.cardTexts("پریز جلو (کنترلر خراب)").contains("خاموش"))
        assertFalse(sounding("port_failure"))
        assertNull(vibrator.pattern)
    }
}

private fun SemanticsNode.tree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.tree() }

private fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

private fun SemanticsNode.clickables() = tree().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }

private fun SemanticsNode.tap() = config[SemanticsActions.OnClick].action!!.invoke()

/** The nearest ancestor of the text [label] with at least [clickables] controls; for one, the control itself. */
internal fun AppDriver.controlNear(label: String, clickables: Int = 1): SemanticsNode {
    for (start in nodes().filter { n -> n.texts().any { it == label } }.reversed()) {
        var node: SemanticsNode? = start
        while (node != null && node.clickables().size < clickables) node = node.parent
        if (node == null) continue
        if (clickables > 1) return node
        // The first control from the label on (a settings row's switch).
        val order = node.tree()
        return order.drop(order.indexOfFirst { it.id == start.id }).first { it.config.getOrNull(SemanticsActions.OnClick) != null }
    }
    throw AssertionError("no control near $label: ${texts()}")
}

/**
 * The stages the command result dialog is given from now on. One idle() runs through a whole
 * command while a progress indicator spins (each frame moves the clock on), so the passing
 * stages are read where the dialog reads them.
 */
private fun AppDriver.stages(): List<CommandResultKind> {
    val seen = mutableListOf<CommandResultKind>()
    val vm = ViewModelProvider(activity)[CarViewModel::class.java]
    MainScope().launch { vm.getState().drop(1).mapNotNull { it.commandResult?.kind }.distinctUntilChanged().collect { seen += it } }
    idle()
    return seen
}

/** Taps the switch (or other control) in the row of the text [label]. */
internal fun AppDriver.tapNear(label: String) {
    controlNear(label).tap()
    idle()
}

/** The card of the port named [name] (its favourite, sensitive and on/off or press controls), scrolled into view. */
internal fun AppDriver.card(name: String): SemanticsNode {
    for (step in listOf(0f) + List(8) { 300f } + List(16) { -300f }) {
        val list = nodes().last { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
        list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, step)
        idle()
        if (nodes().any { n -> name in n.texts() }) return controlNear(name, 3)
    }
    throw AssertionError("no port $name: ${texts()}")
}

internal fun AppDriver.cardTexts(name: String) = card(name).tree().flatMap { it.texts() }

internal fun AppDriver.cardClick(name: String, label: String) {
    card(name).clickables().first { b -> b.tree().any { label in it.texts() } }.tap()
    idle()
}

/** Taps the port's switch (or its press button). */
internal fun AppDriver.portControl(name: String) {
    card(name).clickables().last().tap()
    idle()
}
