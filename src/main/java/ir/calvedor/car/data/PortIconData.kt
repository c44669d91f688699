package ir.calvedor.car.data

import com.google.gson.annotations.SerializedName

/** Port icon payload. */
data class PortIconData(
    @SerializedName(value = "icon", alternate = ["Icon"]) val icon: String? = null,
)
