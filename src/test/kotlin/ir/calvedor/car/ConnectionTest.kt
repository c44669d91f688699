package ir.calvedor.car

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import ir.calvedor.car.stubs.StubApiServer
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

private const val MOBILE = "09121234567"
private const val CONNECTED = "متصل به سرور"
private const val DISCONNECTED = "ارتباط با سرور قطع است"

/** Unlocks, passes the welcome overlay and signs in as ali (used by UpdateTest too). */
internal fun AppDriver.signInAsAli(): AppDriver {
    unlock()
    waitForText("ورود به داشبورد")
    click("ورود به داشبورد")
    waitForText("ورود به حساب")
    type(MOBILE, "شماره موبایل")
    click("دریافت کد ورود")
    waitForText("تأیید و ورود")
    type(TestServer.server.lastOtp(MOBILE)!!, "کد ورود")
    click("تأیید و ورود")
    waitForText("سازمان‌های من")
    return this
}

/** Signs in, opens the organizations behind their SMS code and the department "اتوبوس ۱۲" (used by ArtworkTest too). */
internal fun AppDriver.toDepartment11(): AppDriver {
    signInAsAli()
    click("سازمان‌های من")
    waitForText("کد پیامک‌شده")
    type(TestServer.server.lastOtp(MOBILE)!!, "کد ۵ رقمی")
    click("تأیید", exact = true)
    waitForText("ناوگان حمل‌ونقل پارس")
    click("ناوگان حمل‌ونقل پارس")
    waitForText("اتوبوس ۱۲")
    click("اتوبوس ۱۲")
    waitForText("فن تهویه")
    return this
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class ConnectionTest {
    private lateinit var server: StubApiServer

    @Before
    fun setUp() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        server = TestServer.fresh()
    }

    @Test
    fun barTurnsDisconnectedWhenTheServerStopsAndBackWhenItStarts() {
        val app = AppDriver.launch()
        app.unlock()
        app.waitForText("ورود به داشبورد")
        app.click("ورود به داشبورد")
        app.waitForText(CONNECTED)
        server.down()
        app.waitFor("the bar to show the server down") { app.shows(DISCONNECTED) && !app.shows(CONNECTED) }
        server.up()
        app.waitFor("the bar to show the server back") { app.shows(CONNECTED) && !app.shows(DISCONNECTED) }
    }

    @Test
    fun screenOffDropsTheOrganizationPagesAndAsksForTheCodeAgain() {
        val app = AppDriver.launch().toDepartment11()
        // While connected, the ports shown keep their connection state fresh without the user asking.
        val portLists = { server.requestLog.count { it.path.contains("departmentId=dep-11") } }
        val shown = portLists()
        app.waitFor("a port connection refresh") { portLists() > shown }

        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app.waitForText("پورت‌ها و رویدادهای منتخب")
        assertFalse(app.shows("فن تهویه"))
        app.click("سازمان‌های من")
        app.waitForText("کد تأیید سازمان‌ها")
        assertFalse(app.shows("ناوگان حمل‌ونقل پارس"))
    }
}
