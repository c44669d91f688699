/*
 * Declares the Retrofit endpoints as suspend functions, each reply wrapped in ApiEnvelope. They
 * cover sign-in, session refresh, department, port and event listing, port icons, port commands
 * and command status lookup. OTP sign-in takes two calls: requestLoginOtp for a mobile number,
 * then confirmLoginOtp with the code. Ports are fetched per department id, which comes from
 * departments.
 */
package ir.calvedor.car.data

import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface IDistanceApi {
    @POST("api/v1/userauthentication/LoginOtp")
    suspend fun requestLoginOtp(@Body body: LoginOtpRequest): ApiEnvelope<Any?>

    @POST("api/v1/userauthentication/LoginOtpConfirmation")
    suspend fun confirmLoginOtp(@Body body: LoginOtpConfirmationRequest): ApiEnvelope<SessionData>

    @POST("api/v1/userauthentication/Login")
    suspend fun login(@Body body: LoginRequest): ApiEnvelope<SessionData>

    @POST("api/v1/userauthentication/Refresh")
    suspend fun refresh(@Body body: RefreshRequest): ApiEnvelope<SessionData>

    @GET("api/v1/Department")
    suspend fun departments(@Query("organizationId") organizationId: String): ApiEnvelope<List<Department>>

    @GET("api/v1/Port")
    suspend fun ports(@Query("departmentId") departmentId: String): ApiEnvelope<List<Port>>

    @POST("api/v1/Event/Search")
    suspend fun events(@Body body: EventSearchRequest): ApiEnvelope<List<OrganizationEvent>>

    @GET("api/v1/Port/{portId}/icon")
    suspend fun portIcon(@Path("portId") portId: String): ApiEnvelope<PortIconData>

    /**
     * The port id goes in the query string, not the body. requestId is sent as the Idempotency-Key
     * header, so a retry of the same command should reuse it.
     */
    @POST("api/v1/Port/SetOn")
    suspend fun setOn(@Query("portId") portId: String, @Header("Idempotency-Key") requestId: String): ApiEnvelope<JsonElement?>

    @POST("api/v1/Port/SetOff")
    suspend fun setOff(@Query("portId") portId: String, @Header("Idempotency-Key") requestId: String): ApiEnvelope<JsonElement?>

    @POST("api/v1/Port/Toggle")
    suspend fun toggle(@Query("portId") portId: String, @Header("Idempotency-Key") requestId: String): ApiEnvelope<JsonElement?>

    /**
     * percent is passed on as given, with no range check here.
     */
    @POST("api/v1/Port/SetPwmPercent")
    suspend fun setPwm(
        @Query("portId") portId: String,
        @Query("percent") percent: Int,
        @Header("Idempotency-Key") requestId: String,
    ): ApiEnvelope<JsonElement?>

    @GET("api/v1/device-commands/{commandId}")
    suspend fun deviceCommand(@Path("commandId") commandId: String): ApiEnvelope<DeviceCommandStatusData>
}
