/*
 * Wraps an API response. Gson reads data, status and errors under lowercase or capitalised keys,
 * leaving absent ones null and errors as raw JSON.
 */
package ir.calvedor.car.data

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class ApiEnvelope<T>(
    @SerializedName(value = "data", alternate = ["Data"])
    val data: T? = null,
    @SerializedName(value = "status", alternate = ["Status"])
    val status: ApiStatus? = null,
    @SerializedName(value = "errors", alternate = ["Errors"])
    val errors: JsonElement? = null,
)
