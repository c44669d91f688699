/*
 * Tests of app start: a start that fails for lack of the device keystore and recovers on retry,
 * when the welcome overlay appears, and an unlock that survives activity recreation but not a new
 * process start built from saved state only.
 */
package ir.calvedor.car

import android.os.Bundle
import ir.calvedor.car.stubs.AndroidKeyStoreStub
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.security.Security

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class StartRetryTest {
    @Before
    fun server() {
        TestServer.fresh()
    }

    @Test
    fun failingStartShowsRetryAndRetryStartsAgain() {
        // No device keystore: AppLockStore cannot open its encrypted preferences.
        Security.removeProvider(AndroidKeyStoreStub.NAME)
        // The provider is reinstalled in finally even if the wait fails, so the retry and later
        // tests have a keystore.
        val app = try {
            AppDriver.launch().also { it.waitForText("راه‌اندازی برنامه انجام نشد") }
        } finally {
            AndroidKeyStoreStub.install()
        }
        assertFalse(app.shows("رمز ورود را وارد کنید"))
        // Retry runs the start again, which now gets past the keystore and shows the PIN pad.
        app.click("تلاش دوباره")
        app.waitForText("رمز ورود را وارد کنید")
        assertFalse(app.shows("راه‌اندازی برنامه انجام نشد"))
    }

    @Test
    fun welcomeOverlayOnlyWhenEnabledAndNotDriving() {
        // Written before launch; driving mode alone suppresses the overlay even while showWelcome
        // keeps its default.
        val settings = HeadUnitSettings(RuntimeEnvironment.getApplication())
        settings.drivingMode = true
        var app = AppDriver.launch()
        app.unlock()
        app.waitForText("ورود به حساب")
        assertFalse(app.shows("خوش آمدید"))
        // The first launch is ended before the second begins.
        app.controller.pause().stop().destroy()

        settings.drivingMode = false
        settings.showWelcome = false
        app = AppDriver.launch()
        app.unlock()
        app.waitForText("ورود به حساب")
        assertFalse(app.shows("خوش آمدید"))
    }

    @Test
    fun unlockSurvivesRecreationButNotANewStart() {
        val app = AppDriver.launch()
        app.unlock()
        app.waitForText("خوش آمدید")
        app.click("ورود به داشبورد")
        app.waitForText("ورود به حساب")
        // A configuration recreation keeps the view model, so the app stays unlocked.
        app.controller.recreate()
        app.idle()
        app.waitForText("ورود به حساب")
        assertFalse(app.shows("رمز ورود را وارد کنید"))
        // A new process: the saved state comes back, the view model (and its marker) does not.
        val saved = Bundle()
        app.controller.pause().stop().saveInstanceState(saved).destroy()
        // A new activity built from the bundle gets a new view model, so the PIN pad returns.
        val next = AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup(saved))
        next.waitForText("رمز ورود را وارد کنید")
        assertFalse(next.shows("ورود به حساب"))
    }
}
