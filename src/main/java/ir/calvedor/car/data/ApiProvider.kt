/*
 * Builds one IDistanceApi at construction from the configured base URL, given a trailing slash as
 * Retrofit requires, plus the authenticated OkHttp client and Gson conversion.
 */
package ir.calvedor.car.data

import ir.calvedor.car.BuildConfig
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiProvider(
    private val tokens: SessionStore,
    private val connection: ServerConnectionMonitor,
) {
    val api: IDistanceApi = Retrofit.Builder()
        .baseUrl(BuildConfig.API_BASE_URL.ensureTrailingSlash())
        .client(authenticatedApiClient(tokens, connection).build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(IDistanceApi::class.java)
}
