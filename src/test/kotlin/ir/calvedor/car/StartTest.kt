/*
 * Tests of the first screen: the PIN 1111 unlocks a fresh start to the welcome overlay and then
 * the sign-in page, while a wrong PIN leaves the PIN pad in place and keeps the sign-in page
 * hidden.
 */
package ir.calvedor.car

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class StartTest {
    @Before
    fun server() {
        TestServer.fresh()
    }

    @Test
    fun startShowsPinPadAndDefaultPinUnlocksToLogin() {
        val app = AppDriver.launch()
        app.waitForText("رمز ورود را وارد کنید")
        // 1111 is the PIN that opens a fresh install.
        app.unlock("1111")
        // the welcome overlay is on by default; dismissing it shows the sign-in page
        app.waitForText("خوش آمدید")
        app.click("ورود به داشبورد")
        app.waitForText("ورود به حساب")
        assertFalse(app.shows("رمز ورود را وارد کنید"))
    }

    @Test
    fun wrongPinStaysLocked() {
        val app = AppDriver.launch()
        app.unlock("1234")
        app.waitForText("رمز وارد شده اشتباه است")
        assertTrue(app.shows("رمز ورود را وارد کنید"))
        assertFalse(app.shows("ورود به حساب"))
    }
}
