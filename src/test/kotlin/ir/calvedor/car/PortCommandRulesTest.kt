/*
 * Checks how firmware status strings map to command states, and how Repository sends a command and
 * follows it, against an API answered from scripts. repository() builds the API: setOn hands its
 * request id to a script that returns an envelope or throws, and deviceCommand plays queued status
 * answers in order. awaitFirmware polls those answers until one settles the command. setPower
 * sends through setOn, retries a refused connection and reports the submission through its
 * callback.
 */
package ir.calvedor.car

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import ir.calvedor.car.data.ApiEnvelope
import ir.calvedor.car.data.ApiStatus
import ir.calvedor.car.data.DeviceCommandFailedException
import ir.calvedor.car.data.DeviceCommandStatusData
import ir.calvedor.car.data.DeviceUnresponsiveException
import ir.calvedor.car.data.FirmwareCommandState
import ir.calvedor.car.data.IDistanceApi
import ir.calvedor.car.data.Repository
import ir.calvedor.car.data.SessionStore
import ir.calvedor.car.data.firmwareCommandState
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException
import java.lang.reflect.Proxy
import java.net.ConnectException
import java.net.SocketTimeoutException

/**
 * The firmware state rules and the command send/track rules of Repository, on a scripted API. Run
 * under Robolectric: android.jar classes touched outside its sandbox break later Robolectric tests.
 */
@RunWith(RobolectricTestRunner::class)
class PortCommandRulesTest {
    /**
     * Builds an instance of the interface whose every call answers null, so only the members
     * overridden below carry behaviour.
     */
    private fun <T> nothing(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, _ -> null })

    /** A repository whose API answers SetOn and the command status from [setOn] and [status]. */
    private fun repository(setOn: (String) -> ApiEnvelope<JsonElement?> = { sent }, vararg status: () -> DeviceCommandStatusData): Repository {
        // Each deviceCommand call takes the next scripted answer, in order; a poll past the end
        // makes removeFirst throw NoSuchElementException.
        val answers = ArrayDeque(status.toList())
        return Repository(object : IDistanceApi by nothing(IDistanceApi::class.java) {
            // Only the request id reaches the script, so the retry test can record each key the
            // repository sends.
            override suspend fun setOn(portId: String, requestId: String) = setOn(requestId)
            override suspend fun deviceCommand(commandId: String) = ApiEnvelope(data = answers.removeFirst()())
        }, nothing(SessionStore::class.java))
    }

    /**
     * The default SetOn answer: a successful status carrying the single command id c1 that
     * awaitFirmware then polls.
     */
    private val sent = ApiEnvelope<JsonElement?>(JsonParser.parseString("""{"commandIds":["c1"]}"""), ApiStatus(true))
    /**
     * Returns a lambda, not the data, so a status is built only when its poll comes; a script step
     * may instead throw to stand for a failed read.
     */
    private fun status(value: String, message: String? = null) = { DeviceCommandStatusData("c1", value, message = message) }

    @Test
    fun firmwareStateRules() {
        listOf("confirmed", " Success ", "2", "executed").forEach { assertEquals(it, FirmwareCommandState.CONFIRMED, firmwareCommandState(it, null)) }
        listOf("failed", "3", "REJECTED").forEach { assertEquals(it, FirmwareCommandState.FAILED, firmwareCommandState(it, null)) }
        // Expired states stay EXPIRED even when success is true.
        listOf("expired", "4", "timed_out").forEach { assertEquals(it, FirmwareCommandState.EXPIRED, firmwareCommandState(it, true)) }
        // Waiting states, and unknown ones, count as confirmed only when success is true.
        listOf("pending", "", "1", "something-new").forEach {
            assertEquals(it, FirmwareCommandState.WAITING, firmwareCommandState(it, null))
            // The same value with success true gives CONFIRMED, so the success flag, not the
            // string, decides these.
            assertEquals(it, FirmwareCommandState.CONFIRMED, firmwareCommandState(it, true))
        }
    }

    @Test
    fun awaitFirmwareOutcomes() = runBlocking {
        val failed = runCatching { repository(status = arrayOf(status("failed", "کنترلر خراب است"))).awaitFirmware("c1") }.exceptionOrNull()
        // The failure carries the controller's own message from the status.
        assertTrue(failed is DeviceCommandFailedException && failed.message == "کنترلر خراب است")
        val expired = runCatching { repository(status = arrayOf(status("expired"))).awaitFirmware("c1") }.exceptionOrNull()
        assertTrue(expired is DeviceUnresponsiveException && expired.message == "دستگاه پاسخگو نیست")
        // A passing read failure and a pending answer keep polling until the firmware confirms.
        repository(status = arrayOf({ throw IOException("reset") }, status("pending"), status("confirmed"))).awaitFirmware("c1")
        // Tracking refused (403) ends the wait as "result unknown", not as a failure.
        val refused = HttpException(Response.error<Any>(403, "".toResponseBody()))
        // A single 403 ends the wait at once; no further answer is scripted.
        val untracked = runCatching { repository(status = arrayOf({ throw refused })).awaitFirmware("c1") }.exceptionOrNull()
        assertTrue(untracked is DeviceUnresponsiveException && untracked.message!!.startsWith("فرمان ارسال شد"))
    }

    @Test
    fun retryAfterNoConnectionReusesTheIdempotencyKeyButATimeoutIsNotRetried() = runBlocking {
        val keys = mutableListOf<String>()
        // The first send is refused and the second returns sent, so exactly one retry happens; its
        // poll is answered confirmed.
        val flaky = repository({ key -> keys += key; if (keys.size == 1) throw ConnectException("refused") else sent }, status("confirmed"))
        var submitted = 0
        flaky.setPower("p-101", true) { submitted++ }
        assertEquals(2, keys.size)
        assertEquals(keys[0], keys[1])
        // The callback ran once, for the send that got through.
        assertEquals(1, submitted)
        // A timed-out send may have arrived, so it is not repeated.
        keys.clear()
        // Every send times out here.
        val slow = repository({ key -> keys += key; throw SocketTimeoutException("slow") })
        assertTrue(runCatching { slow.setPower("p-101", true) { submitted++ } }.exceptionOrNull() is SocketTimeoutException)
        // Only one attempt was made, and the callback count is still 1 from the first run.
        assertEquals(1, keys.size)
        assertEquals(1, submitted)
    }
}
