/*
 * Gson model of a success flag and optional message, accepting lowercase or capitalized keys.
 */
package ir.calvedor.car.data

import com.google.gson.annotations.SerializedName

data class ApiStatus(
  @SerializedName(value = "success", alternate = ["Success"]) val success: Boolean = false,
  @SerializedName(value = "message", alternate = ["Message"]) val message: String? = null
)
