/*
 * Robolectric UI tests for the settings screen, run in a 1024×600 landscape configuration. They
 * cover moving between settings pages, switch states that persist across a restart and drive the
 * boot receiver, per-driver dashboards, and the PIN change and logout flows. Each test gets a
 * fresh TestServer in @Before, signs in by SMS code through SignInSteps, then uses the private
 * AppDriver extensions here to open settings and to read or flip switches. A switch is matched to
 * its label by laid-out vertical position, not by tree structure, so the lookup depends on real
 * bounds.
 */
package ir.calvedor.car

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.lifecycle.ViewModelProvider
import ir.calvedor.car.SignInSteps.restart
import ir.calvedor.car.SignInSteps.signInByCode
import ir.calvedor.car.SignInSteps.toLogin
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

/**
 * Heading that marks the dashboard; signInByCode waits for the same text.
 */
private const val DASHBOARD = "پورت‌ها و رویدادهای منتخب"

/**
 * The exact match keeps other texts that contain the word from matching. The wait confirms the
 * settings screen is up before an optional page is clicked; null stays on the default page.
 */
private fun AppDriver.openSettings(page: String? = null) {
    click("تنظیمات", exact = true)
    waitForText("تنظیمات ضبط")
    page?.let { click(it) }
}

/** The switch on the row titled [title] (the switch nearest to it vertically). */
private fun AppDriver.switchOf(title: String): SemanticsNode {
    // If the title occurs more than once, the last node in nodes() order wins. If it is absent,
    // last throws NoSuchElementException. orEmpty covers nodes with no Text.
    val label = nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == title } }
    // minBy throws if no switch exists. Example: label centre y=300, switches at y=280 and y=360
    // give distances 20 and 60, so the first switch is chosen.
    return nodes().filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Switch }
        .minBy { abs(it.boundsInWindow.center.y - label.boundsInWindow.center.y) }
}

/**
 * Indexing config throws if the chosen switch carries no toggleable state.
 */
private fun AppDriver.stateOf(title: String) = switchOf(title).config[SemanticsProperties.ToggleableState]

private fun AppDriver.flip(title: String) {
    // Calls the semantics click action directly instead of a touch; the !! fails if the action has
    // no lambda. idle() lets the change recompose before the next read.
    switchOf(title).config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}


@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class SettingsTest {
    /**
     * A new server per test keeps the request log and server state from earlier tests out.
     */
    @Before
    fun server() {
        TestServer.fresh()
    }

    @Test
    fun eachPageOpensFromItsMenuItemAndTheSystemDialogsOpen() {
        val app = AppDriver.launch().toLogin().signInByCode(TestServer.server)
        app.openSettings()
        assertTrue(app.shows("حالت رانندگی ایمن"))
        // linkedMapOf keeps insertion order, which the loop depends on. Each page is checked
        // against the page before it, and the last entry returns to the page shown first.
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
            // Pages must replace each other rather than stack; the item name labels the failing
            // page.
            assertFalse(item, app.shows(previous))
            previous = text
        }
        app.click("سیستم و بروزرسانی")
        app.click("وضعیت و عیب‌یابی")
        app.waitForText("عیب‌یابی اتصال")
        // The diagnostics view opens without its empty-history message and hides the settings
        // screen.
        assertFalse(app.shows("هنوز درخواستی ارسال نشده است"))
        assertFalse(app.shows("تنظیمات ضبط"))
        app.click("بستن")
        // Closing the dialog leaves settings, so they are reopened straight at the system page.
        app.openSettings("سیستم و بروزرسانی")
        app.click("آمار استفاده تجهیزات")
        app.waitForText("آمار استفاده")
        // On a fresh server the usage-statistics view shows its empty-state message.
        assertTrue(app.shows("هنوز فرمانی ثبت نشده است"))
    }

    @Test
    fun switchesChangedSurviveRestartAndAutoLaunchOpensTheAppOnBoot() {
        val context = RuntimeEnvironment.getApplication()
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        AutoLaunchReceiver().onReceive(context, boot)
        // With auto-launch still off, the boot broadcast starts no activity.
        assertNull(shadowOf(context).nextStartedActivity)

        var app = AppDriver.launch().toLogin().signInByCode(TestServer.server)
        app.openSettings()
        // The welcome switch starts On; the auto-launch switch is flipped the other way.
        assertEquals(ToggleableState.On, app.stateOf("صفحه خوش‌آمدگویی"))
        app.flip("صفحه خوش‌آمدگویی")
        app.flip("اجرای خودکار")
        assertEquals(ToggleableState.Off, app.stateOf("صفحه خوش‌آمدگویی"))
        app.click("بستن")

        // restart ends the activity and its view models, so the states read afterwards must come
        // from persisted storage.
        app = app.restart()
        app.unlock()
        app.waitForText(DASHBOARD)
        // The welcome overlay stays hidden after unlock because its switch is now off.
        assertFalse(app.shows("خوش آمدید"))
        app.openSettings()
        assertEquals(ToggleableState.Off, app.stateOf("صفحه خوش‌آمدگویی"))
        assertEquals(ToggleableState.On, app.stateOf("اجرای خودکار"))
        AutoLaunchReceiver().onReceive(context, boot)
        // The same broadcast now starts MainActivity, so the receiver reads the persisted
        // auto-launch flag.
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component?.className)
    }

    @Test
    fun secondDriverGetsAnEmptyDashboardAndTheFirstOnesReturns() {
        val app = AppDriver.launch().toLogin().signInByCode(TestServer.server)
        // The activity-scoped provider returns the activity's own CarViewModel, so the favourite
        // is added without going through the UI.
        val vm = ViewModelProvider(app.activity)[CarViewModel::class.java]
        vm.toggleFavorite(Port(id = "p-102", displayName = "فن تهویه", number = 2, isOutput = true, isAttached = true))
        app.waitForText("فن تهویه")

        app.openSettings("حساب و امنیت")
        app.click("پروفایل رانندگان")
        app.type("سارا", "نام راننده جدید")
        app.click("افزودن")
        // Adding a driver switches to that driver, whose dashboard shows the empty message and not
        // the first driver's favourite.
        app.waitForText("هنوز پورت یا رویدادی به داشبورد اضافه نشده است")
        assertFalse(app.shows("فن تهویه"))

        // Switching back restores the favourite, so favourites are kept per driver.
        app.click("راننده اصلی", exact = true)
        app.waitForText("فن تهویه")
        assertFalse(app.shows("هنوز پورت یا رویدادی به داشبورد اضافه نشده است"))
    }

    @Test
    fun pinChangesOnlyWithTheRightCurrentPinAndFourDigitsAndLogoutShowsLogin() {
        val app = AppDriver.launch().toLogin().signInByCode(TestServer.server)
        app.openSettings("حساب و امنیت")
        app.click("تغییر پین ورود")
        app.waitForText("تغییر رمز ورود")
        val refused = "رمز فعلی اشتباه است یا رمز جدید چهار رقم نیست"
        // Two refused cases: a wrong current PIN with a valid new one, then the right current PIN
        // (1111) with a two-digit new one.
        for ((current, replacement) in listOf("1234" to "2222", "1111" to "22")) {
            app.type(current, "رمز فعلی")
            app.type(replacement, "رمز جدید")
            // Checked before saving, so the message comes from this save; in the second round this
            // also shows that typing clears the earlier error.
            assertFalse(app.shows(refused))
            app.click("ذخیره")
            assertTrue("$current -> $replacement", app.shows(refused))
        }
        app.type("1111", "رمز فعلی")
        app.type("2222", "رمز جدید")
        app.click("ذخیره")
        assertFalse(app.shows("تغییر رمز ورود"))

        // After locking, the old PIN 1111 is refused and the new 2222 unlocks.
        app.click("قفل", exact = true)
        app.unlock("1111")
        app.waitForText("رمز وارد شده اشتباه است")
        app.unlock("2222")
        app.waitForText("خوش آمدید")
        app.click("ورود به داشبورد")

        app.openSettings("حساب و امنیت")
        // Logging out ends on the sign-in page with neither the dashboard nor settings left
        // showing.
        app.click("خروج از برنامه")
        app.waitForText("ورود به حساب")
        assertFalse(app.shows(DASHBOARD))
        assertFalse(app.shows("تنظیمات ضبط"))
    }
}
