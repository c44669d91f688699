/*
 * Robolectric tests of signing in by SMS code and by password, of saved sessions with token
 * refresh, of a rejected refresh, of the driver photo in the top bar, and of profileFromToken.
 * SignInSteps holds AppDriver extensions that other test classes import. Each extension ends by
 * waiting for a known screen, so callers can chain them, for example toLogin then signInByCode.
 * The tests read one-time codes and the request log from StubApiServer, and force the expiry paths
 * by setting its token lifetime or revoking refresh tokens.
 */
package ir.calvedor.car

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import ir.calvedor.car.SignInSteps.ALI_MOBILE
import ir.calvedor.car.SignInSteps.ALI_NAME
import ir.calvedor.car.SignInSteps.openOrganizations
import ir.calvedor.car.SignInSteps.restart
import ir.calvedor.car.SignInSteps.signInByCode
import ir.calvedor.car.SignInSteps.toLogin
import ir.calvedor.car.SignInSteps.vm
import ir.calvedor.car.data.ApiException
import ir.calvedor.car.data.ServerConnection
import ir.calvedor.car.data.TokenStore
import ir.calvedor.car.data.UserProfile
import ir.calvedor.car.data.profileFromToken
import ir.calvedor.car.stubs.StubApiServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Base64

/** Sign-in steps shared by the UI tests. */
internal object SignInSteps {
    /**
     * Test account whose codes signInByCode reads by default; ALI_NAME is the name shown once it
     * is signed in.
     */
    const val ALI_MOBILE = "09121234567"
    const val ALI_NAME = "علی رضایی"

    /** Unlocks a fresh launch and leaves the welcome overlay, ending on the sign-in page. */
    fun AppDriver.toLogin(): AppDriver = apply {
        // Unlocks, waits for the welcome overlay's button, dismisses it, and waits for the sign-in
        // page.
        unlock()
        waitForText("ورود به داشبورد")
        click("ورود به داشبورد")
        waitForText("ورود به حساب")
    }

    /** Signs [mobile] in by SMS code through the sign-in page, ending on the dashboard. */
    fun AppDriver.signInByCode(server: StubApiServer, mobile: String = ALI_MOBILE): AppDriver = apply {
        type(mobile, "شماره موبایل")
        click("دریافت کد ورود")
        waitForText("کد پنج‌رقمی پیامک‌شده")
        // The code is read from the server only after it was requested; !! fails if none was
        // issued for that number.
        type(server.lastOtp(mobile)!!, "کد ورود")
        click("تأیید و ورود")
        waitForText("پورت‌ها و رویدادهای منتخب")
    }

    /** Opens "سازمان‌های من" with the organization code sent to ali, ending on the organization list. */
    fun AppDriver.openOrganizations(server: StubApiServer): AppDriver = apply {
        click("سازمان‌های من")
        waitForText("کد پیامک‌شده به")
        // The organizations page asks for another code sent to the same account; lastOtp returns
        // the latest one.
        type(server.lastOtp(ALI_MOBILE)!!, "کد ۵ رقمی")
        click("تأیید", exact = true)
        waitForText("آمبولانس شهری")
    }

    /** The head unit restarting: this activity and its view models end, a new launch follows. */
    fun AppDriver.restart(): AppDriver {
        // A full teardown, so the activity's view models are cleared before recreate() on the
        // driver returns the new launch.
        controller.pause().stop().destroy()
        return recreate()
    }

    /**
     * Activity-scoped, so this returns the view model the running activity uses.
     */
    val AppDriver.vm: CarViewModel get() = ViewModelProvider(activity)[CarViewModel::class.java]
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class SignInTest {
    private lateinit var server: StubApiServer

    @Before
    fun server() {
        // A new server per test; its instance is kept for reading codes and the request log.
        server = TestServer.fresh()
    }

    @Test
    fun smsCodeSignsInAndShortNumberOrWrongCodeIsRefused() {
        val app = AppDriver.launch().toLogin()
        app.type("0912123", "شماره موبایل")
        app.click("دریافت کد ورود")
        app.waitForText("شماره موبایل را به‌صورت ۱۱ رقمی وارد کنید")
        // A seven-digit number is refused before any code request reaches the server.
        assertTrue(server.requestLog.none { it.path.contains("LoginOtp", true) })

        app.type("09351112233", "شماره موبایل")
        app.click("دریافت کد ورود")
        app.waitForText("کد پنج‌رقمی پیامک‌شده به 09351112233")
        assertTrue(app.shows("ارسال مجدد تا"))
        // Editing the number returns to the number field, so a second number can request its own
        // code.
        app.click("ویرایش شماره")
        app.type(ALI_MOBILE, "شماره موبایل")
        app.click("دریافت کد ورود")
        app.waitForText("کد پنج‌رقمی پیامک‌شده به $ALI_MOBILE")
        val code = server.lastOtp(ALI_MOBILE)!!
        // Picks a code that surely differs from the real one: 22222 if the real code is 11111,
        // otherwise 11111.
        app.type(if (code == "11111") "22222" else "11111", "کد ورود")
        app.click("تأیید و ورود")
        app.waitForText("کد واردشده صحیح نیست")

        // The real code still works after a wrong attempt.
        app.type(code, "کد ورود")
        app.click("تأیید و ورود")
        app.waitForText(ALI_NAME)
        assertTrue(app.shows("سازمان‌های من"))
    }

    @Test
    fun passwordFormRefusesShortAndWrongPasswordsAndSignsIn() {
        val app = AppDriver.launch().toLogin()
        app.click("ورود با نام کاربری و رمز عبور")
        app.type("ali", "نام کاربری")
        app.type("short", "رمز عبور")
        app.click("تأیید و ورود")
        // The form-validation message, which differs from the wrong-credentials message checked
        // next.
        app.waitForText("نام کاربری و رمز عبور معتبر وارد کنید")
        app.type("wrong-pass-1", "رمز عبور")
        app.click("تأیید و ورود")
        app.waitForText("نام کاربری یا رمز عبور صحیح نیست")
        app.type("ali-pass-1", "رمز عبور")
        app.click("تأیید و ورود")
        app.waitForText(ALI_NAME)
        assertTrue(app.openOrganizations(server).shows("ناوگان حمل‌ونقل پارس"))
        // The state records that this session came from the password form.
        assertEquals("password", app.vm.getState().value.authMethod)
    }

    @Test
    fun savedSessionComesBackAndExpiredTokenIsRefreshed() {
        server.tokenLifetimeSeconds = 0 // every token is issued already expired
        val app = AppDriver.launch().toLogin().signInByCode(server)
        // Waits until connected and not loading, so background requests are done before refreshes
        // are counted.
        app.waitFor("idle") { app.vm.getState().value.let { it.connection == ServerConnection.CONNECTED && !it.loading } }
        // a 401 is refreshed once; the refreshed token is refused again, yet the session stays
        val denied = runCatching { runBlocking { app.vm.repository.departments("org-1") } }.exceptionOrNull()
        assertTrue(denied is ApiException)
        // Exactly one refresh, and the stored session survives the refused retry.
        assertEquals(1, refreshes())
        assertTrue(TokenStore(app.activity).hasSession)

        // Tokens are valid again, so the refresh made at the next start yields a usable token.
        server.tokenLifetimeSeconds = 3600
        val again = app.restart()
        again.unlock()
        // The restart's session check makes the second refresh; the wait also needs validation to
        // have finished.
        again.waitFor("session check") { refreshes() == 2 && !again.vm.getState().value.validatingSession }
        again.click("ورود به داشبورد")
        again.waitForText(ALI_NAME)
        // The server answers this organization with two departments.
        assertEquals(2, runBlocking { again.vm.repository.departments("org-1") }.size)
    }

    @Test
    fun rejectedRefreshReturnsToLoginWithTheExpiryMessage() {
        server.tokenLifetimeSeconds = 0
        val app = AppDriver.launch().toLogin().signInByCode(server)
        // Revoked after sign-in, so the refresh at the next start is refused.
        server.revokeRefreshTokens()
        val again = app.restart()
        again.unlock()
        again.waitForText("ورود به داشبورد")
        again.click("ورود به داشبورد")
        again.waitForText("نشست شما منقضی شده است؛ لطفاً دوباره وارد شوید")
        assertTrue(again.shows("ورود به حساب"))
        // The refused refresh leaves the app off the dashboard.
        assertFalse(again.vm.getState().value.screen == Screen.DASHBOARD)
    }

    @Test
    fun topBarDrawsTheDriversPhotoAndTheIconForADriverWithout() {
        // A lambda, so each call queries the current tree for nodes whose description names the
        // driver's image.
        val photo = { app: AppDriver -> app.nodes().filter { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("تصویر راننده") } }
        val app = AppDriver.launch().toLogin().signInByCode(server)
        app.waitFor("ali's photo in the top bar") { photo(app).isNotEmpty() }
        // Nodes of nonzero size show the photo was laid out.
        assertTrue(photo(app).all { it.size.width > 0 && it.size.height > 0 })

        app.vm.logout()
        app.waitForText("ورود به حساب")
        app.signInByCode(server, "09351112233")
        app.waitForText("سارا محمدی")
        // The second account has no photo, so no node carries that description.
        assertTrue(photo(app).isEmpty())
    }

    @Test
    fun profileFromTokenReadsTheNameAndResolvesThePhoto() {
        // Builds a three-part token with base64url JSON claims, without padding, in the middle;
        // the outer parts are fixed letters that the expected results do not depend on.
        fun token(claims: String) = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + ".s"
        // Trimming gives exactly one slash between the base and the photo path.
        val base = BuildConfig.API_BASE_URL.trimEnd('/')
        // The name claim is trimmed, and "/ali.png" becomes base +
        // "/AdminTheme/images/users/ali.png".
        assertEquals(
            UserProfile(ALI_NAME, "$base/AdminTheme/images/users/ali.png"),
            profileFromToken(token("""{"name":" $ALI_NAME ","ProfilePhoto":"/ali.png"}""")),
        )
        // the claim-URI name wins; a path already under the users folder is not prefixed twice
        assertEquals(
            UserProfile("Sara", "$base/AdminTheme/images/users/s.png"),
            profileFromToken(token("""{"unique_name":"x","http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name":"Sara","ProfilePhoto":"\\AdminTheme\\images\\users\\s.png"}""")),
        )
        // An absolute photo URL is kept as it is.
        assertEquals("https://cdn.example/p.png", profileFromToken(token("""{"name":"a","ProfilePhoto":"https://cdn.example/p.png"}""")).photoUrl)
        // Malformed or null input yields the default profile instead of throwing.
        assertEquals(UserProfile(), profileFromToken("not-a-token"))
        assertEquals(UserProfile(), profileFromToken(null))
    }

    /**
     * Counts requests whose path ends in /Refresh, ignoring case.
     */
    private fun refreshes() = server.requestLog.count { it.path.endsWith("/Refresh", true) }
}
