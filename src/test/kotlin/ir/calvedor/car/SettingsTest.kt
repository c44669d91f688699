package ir.calvedor.car

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.lifecycle.ViewModelProvider
import ir.calvedor.car.data.Port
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
import kotlin.math.abs

private const val MOBILE = "09121234567"
private const val DASHBOARD = "پورت‌ها و رویدادهای منتخب"

/** Unlocks with the default PIN, passes the welcome overlay and signs in with the SMS code. */
private fun AppDriver.signIn(): AppDriver {
    unlock()
    waitForText("ورود به داشبورد")
    click("ورود به داشبورد")
    waitForText("ورود به حساب")
    type(MOBILE, "شماره موبایل")
    click("دریافت کد ورود")
    waitForText("تأیید و ورود")
    type(TestServer.server.lastOtp(MOBILE)!!, "کد ورود")
    click("تأیید و ورود")
    waitForText(DASHBOARD)
    return this
}

private fun AppDriver.openSettings(page: String? = null) {
    click("تنظیمات", exact = true)
    waitForText("تنظیمات ضبط")
    page?.let { click(it) }
}

/** The switch on the row titled [title] (the switch nearest to it vertically). */
private fun AppDriver.switchOf(title: String): SemanticsNode {
    val label = nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == title } }
    return nodes().filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Switch }
        .minBy { abs(it.boundsInWindow.center.y - label.boundsInWindow.center.y) }
}

private fun AppDriver.stateOf(title: String) = switchOf(title).config[SemanticsProperties.ToggleableState]

private fun AppDriver.flip(title: String) {
    switchOf(title).config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

private fun AppDriver.restart(): AppDriver {
    controller.pause().stop().destroy()
    return AppDriver.launch()
}

/**
 * The view models' factory is a static singleton that keeps the first test's Application (and with
 * it that test's stores and session); each test starts without it.
 */
private fun freshViewModelFactory() =
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class SettingsTest {
    @Before
    fun server() {
        freshViewModelFactory()
        TestServer.fresh()
    }

    @Test
    fun eachPageOpensFromItsMenuItemAndTheSystemDialogsOpen() {
        val app = AppDriver.launch().signIn()
        app.openSettings()
        assertTrue(app.shows("حالت رانندگی ایمن"))
        val pages = linkedMapOf(
            "ظاهر و داشبورد" to "رنگ‌بندی",
            "موسیقی و رادیو" to "نمایش رادیو FM",
            "صدا و فرمان صوتی" to "صدای نتیجه فرمان",
            "حساب و امنیت" to "پروفایل رانندگان",
            "سیستم و بروزرسانی" to "بررسی بروزرسانی",
            "عمومی" to "حالت رانندگی ایمن",
        )
        var previous = "حالت رانندگی ایمن"
        pages.forEach { (item, text) ->
            app.click(item)
            app.waitForText(text)
            assertFalse(item, app.shows(previous))
            previous = text
        }
        app.click("سیستم و بروزرسانی")
        app.click("وضعیت و عیب‌یابی")
        app.waitForText("عیب‌یابی اتصال")
        assertFalse(app.shows("هنوز درخواستی ارسال نشده است"))
        assertFalse(app.shows("تنظیمات ضبط"))
        app.click("بستن")
        app.openSettings("سیستم و بروزرسانی")
        app.click("آمار استفاده تجهیزات")
        app.waitForText("آمار استفاده")
        assertTrue(app.shows("هنوز فرمانی ثبت نشده است"))
    }

    @Test
    fun secondDriverGetsAnEmptyDashboardAndTheFirstOnesReturns() {
        val app = AppDriver.launch().signIn()
        val vm = ViewModelProvider(app.activity)[CarViewModel::class.java]
        vm.toggleFavorite(Port(id = "p-102", displayName = "فن تهویه", number = 2, isOutput = true, isAttached = true))
        app.waitForText("فن تهویه")

        app.openSettings("حساب و امنیت")
        app.click("پروفایل رانندگان")
        app.type("سارا", "نام راننده جدید")
        app.click("افزودن")
        app.waitForText("هنوز پورت یا رویدادی به داشبورد اضافه نشده است")
        assertFalse(app.shows("فن تهویه"))

        app.click("راننده اصلی", exact = true)
        app.waitForText("فن تهویه")
        assertFalse(app.shows("هنوز پورت یا رویدادی به داشبورد اضافه نشده است"))
    }

}
