/*
 * Covers the dashboard of favourite ports and events. An end-to-end pass signs in, opens the
 * organizations, marks one port and one event as favourites, reorders them, and checks that the
 * order survives a restart and unlock. A race test checks that a slow port list for a department
 * already left behind does not replace the newly chosen one. Pure-function tests then cover
 * dashboardItems, moveDashboardItem, the safe list filters on Gson-parsed JSON with nulls and
 * duplicates, organization access generations, and the stored organization list.
 */
package ir.calvedor.car

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.gson.Gson
import ir.calvedor.car.SignInSteps.openOrganizations
import ir.calvedor.car.SignInSteps.restart
import ir.calvedor.car.SignInSteps.signInByCode
import ir.calvedor.car.SignInSteps.toLogin
import ir.calvedor.car.SignInSteps.vm
import ir.calvedor.car.data.Department
import ir.calvedor.car.data.Organization
import ir.calvedor.car.data.OrganizationEvent
import ir.calvedor.car.data.Port
import ir.calvedor.car.data.SessionData
import ir.calvedor.car.data.TokenStore
import ir.calvedor.car.data.safeDepartments
import ir.calvedor.car.data.safeOrganizationEvents
import ir.calvedor.car.data.safeOrganizations
import ir.calvedor.car.data.safePorts
import ir.calvedor.car.stubs.StubApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class DashboardTest {
    private lateinit var server: StubApiServer

    @Before
    fun server() {
        server = TestServer.fresh()
    }

    @Test
    fun organizationsBehindTheirCodeThenFavouritesStayOnTheDashboardInTheChosenOrder() {
        val app = AppDriver.launch().toLogin().signInByCode(server).openOrganizations(server)

        // the organization opens on its first department's ports; another department switches the grid
        app.click("ناوگان حمل‌ونقل پارس")
        app.waitForText("چراغ سقف")
        // Every port loaded into the grid carries a connection timestamp, so connectionState can
        // judge its age instead of reporting UNKNOWN for an unset zero.
        assertTrue(app.vm.getState().value.ports.all { it.connectionObservedAt > 0 })
        app.click("مینی‌بوس ۳")
        app.waitForText("پرده")
        assertFalse(app.shows("چراغ سقف"))
        // clickAfter finds the favourite control that follows this row's text, since several rows
        // carry a control with the same description.
        app.clickAfter("پرده", "افزودن به منتخب‌ها")

        app.click("رویدادهای سازمان")
        app.waitForText("تهویه صبحگاهی")
        assertFalse(app.shows("رویداد حذف‌شده"))
        app.clickAfter("تهویه صبحگاهی", "افزودن به منتخب‌ها")
        app.click("بازگشت") // events -> ports, then system back -> organizations -> dashboard
        app.waitForText("واحدها")
        repeat(2) { app.activity.onBackPressedDispatcher.onBackPressed(); app.idle() }
        app.waitForText("پورت‌ها و رویدادهای منتخب")
        // With no order saved, the port comes before the event, as dashboardItems places them.
        assertEquals(listOf("پرده", "تهویه صبحگاهی"), app.dashboardOrder())

        app.click("چیدمان داشبورد")
        // The event is moved up one step in the order editor, and saving persists the new order.
        app.clickAfter("تهویه صبحگاهی", "بالا")
        app.click("ذخیره")
        app.waitFor("the new order") { app.dashboardOrder() == listOf("تهویه صبحگاهی", "پرده") }

        // After the restart the order is checked again behind the PIN, so it must come from what
        // was saved.
        val again = app.restart()
        again.unlock()
        again.waitForText("ورود به داشبورد")
        again.click("ورود به داشبورد")
        again.waitForText("پرده")
        assertEquals(listOf("تهویه صبحگاهی", "پرده"), again.dashboardOrder())
    }

    @Test
    fun aLateRefreshOfTheDepartmentLeftBehindKeepsTheNewDepartmentsPorts() {
        val app = AppDriver.launch().toBusPorts(server)
        // Coming back to the app refreshes the bus's ports; its port list is slow now, so that refresh is still on its way when the minibus is chosen.
        server.portListPauses["dep-11"] = 500
        app.controller.pause().resume()
        app.click("مینی‌بوس ۳")
        app.waitForText("پرده")
        // Waits until the slow bus request appears in the log with millis of at least 1000. The
        // sleep and idle then let its late answer reach the app before checking that the minibus
        // ports remain.
        app.waitFor("the bus's late port list") { server.requestLog.any { it.path.contains("departmentId=dep-11") && it.millis >= 1000 } }
        Thread.sleep(300); app.idle()
        assertTrue(app.shows("پرده"))
        assertFalse(app.shows("چراغ سقف"))
    }

    @Test
    fun dashboardOrderPutsTheSavedOrderFirstAndMovesStopAtTheEnds() {
        // The saved keys are gone, event:e and port:2. gone has no item and is skipped, event:e
        // and port:2 keep their saved order, and port:1, which was never saved, follows them.
        val p1 = Port(id = "1"); val p2 = Port(id = "2"); val e1 = OrganizationEvent(id = "e")
        // a saved key whose favourite is gone is skipped; new favourites follow, ports before events
        assertEquals(
            listOf("event:e", "port:2", "port:1"),
            dashboardItems(listOf(p1, p2), listOf(e1), listOf("gone", "event:e", "port:2")).map { it.key },
        )
        val keys = listOf("a", "b", "c")
        // b moved by -1 goes to index 0, and b moved by 5 stops at the last index. a at the top
        // moved up stays put, and an unknown key leaves the list unchanged.
        assertEquals(listOf("b", "a", "c"), moveDashboardItem(keys, "b", -1))
        assertEquals(listOf("a", "c", "b"), moveDashboardItem(keys, "b", 5))
        assertEquals(keys, moveDashboardItem(keys, "a", -1))
        assertEquals(keys, moveDashboardItem(keys, "x", 1))
    }

    @Test
    fun safeListsDropEntriesWithoutIdKeepTheFirstPerIdAndNameTheNameless() {
        // Of the ports, the second has a blank id, the third repeats p and the fourth is null, so
        // only the first survives. Its null displayName is replaced by a name built from its
        // number 3.
        val gson = Gson()
        val ports = gson.fromJson("""[{"id":"p","number":3,"displayName":null,"category":null},{"id":" "},{"id":"p","displayName":"dup"},null]""", Array<Port>::class.java).toList()
        assertEquals(listOf(Port(id = "p", number = 3, displayName = "پورت 3")), safePorts(ports))
        // A blank name is replaced just as a null one would be, and the entry without an id is
        // dropped.
        val organizations = gson.fromJson("""[{"id":"o","name":" "},{"id":null,"name":"x"},{"id":"o","name":"dup"}]""", Array<Organization>::class.java).toList()
        assertEquals(listOf(Organization(id = "o", name = "سازمان")), safeOrganizations(organizations))
        val departments = gson.fromJson("""[{"id":"d","name":null},{"name":"no id"}]""", Array<Department>::class.java).toList()
        assertEquals(listOf(Department(id = "d", name = "واحد")), safeDepartments(departments))
        val events = gson.fromJson(
            """[{"id":"e","name":"a","organizationIdEncrypted":"other"},{"id":"n","name":" "},{"id":"e","name":"dup"},null]""",
            Array<OrganizationEvent>::class.java,
        ).toList()
        // The organization the JSON gave the first event is replaced by the argument org. The
        // blank-named, duplicate and null entries are dropped.
        assertEquals(listOf(OrganizationEvent(id = "e", name = "a", organizationId = "org")), safeOrganizationEvents(events, "org"))
        // with no organization given, an event without one is dropped
        assertEquals(emptyList<OrganizationEvent>(), safeOrganizationEvents(listOf(OrganizationEvent(id = "x", name = "b"))))
    }

    @Test
    fun organizationAccessIsRevokedAndOrganizationsNoLongerListedDisappear() {
        // A verification is tied to the generation read before it starts, so once revoke has run,
        // a verify carrying the old generation fails.
        val access = OrganizationAccessSession()
        val generation = access.generation
        assertTrue(access.verify("acc", generation))
        assertTrue(access.allows("acc"))
        assertFalse(access.allows("other"))
        access.revoke()
        assertFalse(access.allows("acc"))
        // a verification started before the revoke cannot bring access back
        assertFalse(access.verify("acc", generation))

        val store = TokenStore(RuntimeEnvironment.getApplication())
        fun session(vararg ids: String) = Gson().fromJson(
            """{"token":"t","refreshToken":"r","organizations":[${ids.joinToString { """{"id":"$it","name":"$it"}""" }}]}""",
            SessionData::class.java,
        )
        store.save(session("a", "b"), "ali")
        // A refresh that does list organizations replaces the stored set, so b disappears.
        store.save(session("a"))
        assertEquals(listOf("a"), store.organizations.map { it.id })
        store.save(session()) // a refresh without organizations keeps them
        assertEquals(listOf("a"), store.organizations.map { it.id })
        store.save(session(), "ali") // a sign-in without organizations clears them
        assertEquals(emptyList<Organization>(), store.organizations)
    }
}

/** Dashboard card titles in the order shown. */
private fun AppDriver.dashboardOrder(): List<String> =
    texts().filter { it == "پرده" || it == "تهویه صبحگاهی" }

/** Taps the first node labelled [target] that follows the topmost [anchor] text (its card's or row's control). */
private fun AppDriver.clickAfter(anchor: String, target: String) {
    // start is the last node with the anchor text, so a copy in a dialog wins. The first later
    // node, in depth-first order, whose description contains target is then used.
    val all = nodes()
    val start = all.indexOfLast { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == anchor } }
    check(start >= 0) { "no \"$anchor\" on screen: ${texts()}" }
    // first throws if nothing after the anchor matches. The match may be an icon with no click
    // action, so the loop climbs to the nearest clickable ancestor, and !! fails if there is none.
    var node: SemanticsNode? = all.drop(start).first { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.contains(target) } }
    while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}
