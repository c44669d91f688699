/*
 * Checks how the app reflects server and port connectivity: the connection bar as the stub goes
 * down and up, the session check after reconnection, periodic port list refreshes, and what a
 * screen-off broadcast clears. It also checks the online and offline text on one port's card, and
 * calls Port.withConnectionFrom directly. toBusPorts is shared with the other test classes as the
 * common route from launch to a department's port grid.
 */
package ir.calvedor.car

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import ir.calvedor.car.SignInSteps.openOrganizations
import ir.calvedor.car.SignInSteps.signInByCode
import ir.calvedor.car.SignInSteps.toLogin
import ir.calvedor.car.stubs.StubApiServer
import ir.calvedor.car.data.Port
import ir.calvedor.car.data.withConnectionFrom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The bar's two texts. The tests wait for one to be present and the other absent, so a moment when
 * both show does not count.
 */
private const val CONNECTED = "متصل به سرور"
private const val DISCONNECTED = "ارتباط با سرور قطع است"

/** Signs ali in and opens the organizations behind their code, ending on the first department's ports. */
internal fun AppDriver.toBusPorts(server: StubApiServer): AppDriver = toLogin().signInByCode(server).openOrganizations(server).apply {
    // Ends by waiting for the fan port's name, so callers start with the first department's grid
    // already loaded.
    click("ناوگان حمل‌ونقل پارس")
    waitForText("فن تهویه")
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class ConnectionTest {
    private lateinit var server: StubApiServer

    @Before
    fun setUp() {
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
    fun theSessionCheckWhenTheServerReturnsLeavesTheUserOnThePortsPage() {
        val app = AppDriver.launch().toBusPorts(server)
        // Department list requests, matched case-insensitively, count as the session check that
        // the server's return triggers.
        val sessionChecks = { server.requestLog.count { it.path.contains("department?organizationId=", ignoreCase = true) } }
        val before = sessionChecks()
        server.down()
        app.waitForText(DISCONNECTED)
        server.up()
        app.waitFor("the session check") { sessionChecks() > before }
        // The extra sleep and idle let any navigation caused by the check land before asserting
        // that the ports are still shown.
        Thread.sleep(300); app.idle()
        assertTrue(app.shows("فن تهویه"))
    }

    @Test
    fun screenOffDropsTheOrganizationPagesAndAsksForTheCodeAgain() {
        val app = AppDriver.launch().toBusPorts(server)
        // While connected, the ports shown keep their connection state fresh without the user asking.
        val portLists = { server.requestLog.count { it.path.contains("departmentId=dep-11") } }
        // Counted after the grid has loaded, so two more requests mean refreshes happened with no
        // user action.
        val shown = portLists()
        app.waitFor("two port connection refreshes") { portLists() > shown + 1 }

        // Sent through the application as the system would broadcast it. The app is expected to
        // fall back to the dashboard.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app.waitForText("پورت‌ها و رویدادهای منتخب")
        assertFalse(app.shows("فن تهویه"))
        app.click("سازمان‌های من")
        // Reopening the organizations asks for their code again, and the organization opened
        // earlier is no longer listed.
        app.waitForText("کد تأیید سازمان‌ها")
        assertFalse(app.shows("ناوگان حمل‌ونقل پارس"))
    }

    @Test
    fun aPortSwitchedOfflineShowsOfflineOnItsCardAndOnlineWhenItReturns() {
        val app = AppDriver.launch().toBusPorts(server)
        // cardTexts reads only this port's card, so the other ports' states cannot satisfy the
        // check.
        app.waitFor("the fan online on its card") { "متصل" in app.cardTexts("فن تهویه") }
        server.setPortConnection("p-102", "offline")
        // Five seconds bounds how soon the card must follow the stub's change.
        app.waitFor("the fan offline on its card", 5_000) { app.cardTexts("فن تهویه").let { "قطع" in it && "متصل" !in it } }
        server.setPortConnection("p-102", "online")
        app.waitFor("the fan online again on its card", 5_000) { app.cardTexts("فن تهویه").let { "متصل" in it && "قطع" !in it } }
    }

    /** The texts of the card that names [port] (the name's parent node is the card). */
    private fun AppDriver.cardTexts(port: String): List<String> {
        // last takes the name in the topmost window. Unlike the artwork helper, this throws when
        // the port is not shown, and waitFor does not catch that.
        val name = nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == port } }
        return all(name.parent!!).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    }

    @Test
    fun freshConnectionReplacesStatusEvenByNullAndKeepsTheIdsFreshLacks() {
        // p-2 gives only an id and a status, so its null departmentId and stableKey leave the
        // shown port's values in place. lastSeen becomes null and connectionObservedAt becomes 0,
        // and the id stays p-1 because copy does not touch it.
        val shown = Port(id = "p-1", isOn = true, departmentId = "dep-1", stableKey = "k", connectionStatus = "online", lastSeen = "t", connectionObservedAt = 5)
        val merged = shown.withConnectionFrom(Port(id = "p-2", connectionStatus = "offline"))
        assertEquals(shown.copy(connectionStatus = "offline", lastSeen = null, connectionObservedAt = 0), merged)
    }
}
