package ir.calvedor.car.data

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiProvider(
    private val tokens: SessionStore,
    private val connection: ServerConnectionMonitor,
) {
    val api: IDistanceApi = Retrofit.Builder()
        .baseUrl("https://api.vendor.example/".ensureTrailingSlash())
        .client(authenticatedApiClient(tokens, connection).build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(IDistanceApi::class.java)
}
