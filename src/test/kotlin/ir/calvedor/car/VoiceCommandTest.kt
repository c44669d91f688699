package ir.calvedor.car

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import ir.calvedor.car.SensitiveCommandKind.POWER_OFF
import ir.calvedor.car.SensitiveCommandKind.POWER_ON
import ir.calvedor.car.SensitiveCommandKind.PRESS
import ir.calvedor.car.data.Port
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class VoiceCommandTest {
    private val server get() = TestServer.server

    @Before
    fun server() {
        TestServer.fresh()
    }

    /** The device's speech recognizer: a recognition service the package manager knows. */
    private fun installRecognizer() {
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val service = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        packages.addServiceIfNotPresent(service)
        packages.addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /** Taps the microphone and lets the recognizer hear [sentence]. */
    private fun AppDriver.say(sentence: String) {
        click("فرمان صوتی", exact = true)
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        assertEquals("fa-IR", asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        val heard = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(sentence))
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, heard)
        idle()
    }

    private fun AppDriver.micShown() =
        nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("فرمان صوتی") }

    private fun AppDriver.voiceSettings() {
        click("تنظیمات", exact = true)
        click("صدا و فرمان صوتی")
        click("فرمان صوتی", exact = true)
    }

    @Test
    fun spokenSentenceSwitchesThePortAndTheResultIsSpoken() {
        installRecognizer()
        val app = AppDriver.launch().toBusPorts(server)
        assertTrue(app.micShown())
        // The microphone follows its setting; spoken response is turned on.
        app.voiceSettings()
        app.tapNear("فرمان صوتی فارسی")
        app.tapNear("پاسخ گفتاری")
        app.click("بستن")
        assertFalse(app.micShown())
        app.voiceSettings()
        app.tapNear("فرمان صوتی فارسی")
        app.click("بستن")
        assertTrue(app.micShown())

        app.say("چراغ سقف را خاموش کن")
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        app.waitFor("port off, spoken") { server.portIsOn("p-101") == false && speech.lastSpokenText == "فرمان چراغ سقف با موفقیت اجرا شد" }
        app.waitFor("dialog closed") { !app.shows("فرمان با موفقیت اجرا شد") }
        app.say("پورت ۱ را روشن کن")
        app.waitFor("port on") { server.portIsOn("p-101") == true && app.cardTexts("چراغ سقف").contains("روشن") }
        // A sentence that names no port sends nothing and says so.
        val requests = server.requestLog.size
        app.say("هوا امروز چطور است")
        assertEquals("فرمانی برای «هوا امروز چطور است» پیدا نشد", ShadowToast.getTextOfLatestToast())
        app.idle(500)
        assertTrue(server.requestLog.drop(requests).none { it.method == "POST" && it.path.contains("/port/", ignoreCase = true) })
    }

    @Test
    fun noRecognizerNoMicrophone() {
        val app = AppDriver.launch()
        app.unlock()
        app.waitForText("خوش آمدید")
        app.click("ورود به داشبورد")
        app.waitForText("ورود به حساب")
        assertFalse(app.micShown())
    }

    @Test
    fun voiceWordRules() {
        val vm = CarViewModel(RuntimeEnvironment.getApplication())
        val ports = listOf(Port("a", "چراغ", 1), Port("b", "چراغ سقف", 2), Port("c", "بوق", 12, portMode = 2))
        // Sensitive ports off the dashboard park each command for the PIN, so nothing is sent.
        vm._state.update { it.copy(screen = Screen.PORTS, ports = ports, sensitivePortIds = setOf("a", "b", "c")) }
        fun heard(sentence: String): Pair<String, SensitiveCommandKind>? {
            vm.cancelSensitiveCommand()
            val matched = vm.executeVoiceCommand(sentence)
            val parked = vm._state.value.pendingSensitiveCommand?.let { it.port.id to it.kind }
            assertEquals(sentence, matched, parked != null)
            return parked
        }
        assertEquals("b" to POWER_OFF, heard("چراغ سقف را خاموش کن"))
        assertEquals("a" to POWER_ON, heard("چراغ را روشن کن"))
        assertEquals("b" to POWER_ON, heard("پورت ۲ را وصل کن"))
        assertEquals("a" to POWER_OFF, heard("پورت 1 را قطع کن"))
        assertEquals("c" to PRESS, heard("پورت ۱۲ را فشار بده"))
        assertEquals(null, heard("پورت ۳ را روشن کن"))
        assertEquals(null, heard("چراغ سقف را ببین"))
    }
}
