/*
 * Gson model of a device command's status; success, code and message stay null when absent, and
 * message also accepts resultMessage keys in either case.
 */
package ir.calvedor.car.data

import com.google.gson.annotations.SerializedName

data class DeviceCommandStatusData(
  @SerializedName(value = "commandId", alternate = ["CommandId"]) val commandId: String = "",
  @SerializedName(value = "status", alternate = ["Status"]) val status: String = "",
  @SerializedName(value = "success", alternate = ["Success"]) val success: Boolean? = null,
  @SerializedName(value = "code", alternate = ["Code"]) val code: String? = null,
  @SerializedName(value = "message", alternate = ["Message", "resultMessage", "ResultMessage"]) val message: String? = null
)
