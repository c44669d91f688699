/*
 * Tests in-app updates against an archive that the test server serves at /updates/app.apk. The app
 * checks it with a HEAD request by itself at start; launchAfterCheck waits for that check so a
 * manual check that follows is not skipped. UpdateArchiveStub builds archives with version code
 * 29, name 1.13.0 and a named signer, and setUp signs the installed app so "release" archives
 * match it. The tests cover progress, the unknown-sources prompt before install, skipping the
 * installed build, an ignored version, server errors and a foreign signer.
 */
package ir.calvedor.car

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import ir.calvedor.car.SignInSteps.signInByCode
import ir.calvedor.car.SignInSteps.toLogin
import ir.calvedor.car.stubs.StubApiServer
import ir.calvedor.car.stubs.UpdateArchiveStub
import org.junit.Assert.assertArrayEquals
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
import java.io.File

private const val NEW_VERSION = "نسخه جدید برنامه"
private const val FAILED = "خطا در بروزرسانی"

/** Settings (from the dashboard) -> system -> check for updates. */
private fun AppDriver.checkForUpdates() {
    click("تنظیمات", exact = true)
    click("سیستم و بروزرسانی")
    click("بررسی بروزرسانی")
}

/**
 * Matches the HTTP method and the exact archive path.
 */
private fun StubApiServer.archiveRequests(method: String) = requestLog.count { it.method == method && it.path == "/updates/app.apk" }

/** Starts the app and waits for its automatic check (the [n]th HEAD of the archive), so that a manual one is not skipped. */
private fun StubApiServer.launchAfterCheck(n: Int = 1) = AppDriver.launch().also { app ->
    app.waitFor("the automatic update check") { archiveRequests("HEAD") == n }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class UpdateTest {
    /**
     * A getter, so each use reads the current test application.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var server: StubApiServer

    @Before
    fun setUp() {
        server = TestServer.fresh()
        UpdateArchiveStub.signInstalledApp(context)
    }

    private fun archive(signer: String = "release") = UpdateArchiveStub.build(context.packageName, 29, "1.13.0", signer)

    @Test
    fun manualCheckShowsProgressThenTheNewVersionAndInstallsAfterUnknownSources() {
        val app = server.launchAfterCheck().toLogin().signInByCode(server)
        val apk = archive()
        server.setUpdateArchive(apk)
        // Delays the server's answer so the progress text can be seen.
        server.updatePauseMillis = 300
        app.checkForUpdates()
        app.waitForText("در حال دریافت بروزرسانی")
        app.waitForText(NEW_VERSION)
        // The version name is shown in Persian digits.
        assertTrue(app.shows("۱.۱۳.۰"))

        // Installs from unknown sources are not allowed yet: their settings page opens, not the installer.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        app.click("نصب", exact = true)
        // The first install click opens the unknown-sources settings for this package, started for
        // a result.
        val sources = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, sources.intent.action)
        assertEquals("package:${context.packageName}", sources.intent.dataString)
        assertEquals(sources.intent.action, shadowOf(context).nextStartedActivity.action)
        // The same start is also recorded on the context; the empty queue after it shows no
        // installer was started.
        assertEquals(null, shadowOf(context).nextStartedActivity)

        // The user allows it and comes back: the package installer opens with the archive.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // Returning from that page, here with RESULT_CANCELED, checks the permission again and
        // starts the installer.
        shadowOf(app.activity).receiveResult(sources.intent, Activity.RESULT_CANCELED, null)
        app.idle()
        val installer = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // A content URI under the package's .updates authority, with a read grant, whose bytes
        // equal the served archive.
        assertEquals("content://${context.packageName}.updates/updates/IDistanceCar.apk", installer.dataString)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, context.contentResolver.openInputStream(installer.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun theServedBuildThatIsAlreadyInstalledIsNotOffered() {
        val apk = archive()
        val installed = File(context.filesDir, "installed.apk").apply { writeBytes(apk) }
        // Same bytes and version code 29 as the served build, so the check reports the installed
        // version as the latest.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = 29
        context.applicationInfo.sourceDir = installed.path
        server.setUpdateArchive(apk)
        val app = server.launchAfterCheck().toLogin().signInByCode(server)
        app.checkForUpdates()
        // Waits for either answer, so a wrong outcome fails the assertion instead of timing out.
        app.waitFor("the check's answer") { app.shows("آخرین نسخه") || app.shows(NEW_VERSION) }
        assertTrue(app.shows("شما از آخرین نسخه برنامه استفاده می‌کنید"))
    }

    @Test
    fun ignoredVersionIsHiddenFromAutomaticChecksOnly() {
        server.setUpdateArchive(archive())
        val app = AppDriver.launch()
        app.unlock()
        // The automatic check offers the version right after unlock, before any sign-in.
        app.waitForText(NEW_VERSION)
        app.click("نادیده گرفتن این نسخه")
        assertFalse(app.shows(NEW_VERSION))

        // The next start checks again on its own and stays silent about that version ...
        app.controller.pause().stop().destroy()
        // The request log spans both launches, so the second launch's check is HEAD number 2.
        val again = server.launchAfterCheck(2).toLogin().signInByCode(server)
        assertFalse(again.shows(NEW_VERSION))
        // ... but a manual check still offers it.
        again.checkForUpdates()
        again.waitForText(NEW_VERSION)
    }

    @Test
    fun serverErrorShowsTheErrorAndAnArchiveOfAnotherSignerIsRefused() {
        val app = server.launchAfterCheck().toLogin().signInByCode(server)
        app.checkForUpdates()
        // With no archive set yet, the check fails and offers a retry.
        app.waitForText(FAILED)
        assertTrue(app.shows("تلاش مجدد"))

        server.setUpdateArchive(archive(signer = "someone-else"))
        app.click("تلاش مجدد")
        // The archive is fetched exactly once and then refused because its signer differs.
        app.waitFor("the refused download") { server.archiveRequests("GET") == 1 && app.shows(FAILED) }
        assertFalse(app.shows(NEW_VERSION))
        // The refused download leaves no file in the cache.
        assertFalse(File(context.cacheDir, "updates/IDistanceCar.apk").exists())
    }
}
