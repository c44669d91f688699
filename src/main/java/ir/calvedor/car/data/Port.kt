package ir.calvedor.car.data

import com.google.gson.annotations.SerializedName

/**
 * یک پورت کنترل.
 *
 * @property isPwm اگر true باشد پورت PWM است وگرنه فقط روشن/خاموش.
 */
data class Port(
    @SerializedName(value = "id", alternate = ["Id"]) val id: String = "",
    @SerializedName(value = "displayName", alternate = ["DisplayName"]) val displayName: String = "",
    @SerializedName(value = "number", alternate = ["Number"]) val number: Int = 0,
    @SerializedName(value = "isOn", alternate = ["IsOn"]) val isOn: Boolean = false,
    @SerializedName(value = "isOutput", alternate = ["IsOutput"]) val isOutput: Boolean = false,
    @SerializedName(value = "isPwm", alternate = ["IsPwm"]) val isPwm: Boolean = false,
    /** مقدار PWM از 0 تا 255. */
    @SerializedName(value = "pwmValue", alternate = ["PwmValue"]) val pwmValue: Int = 0,
    @SerializedName(value = "isAttached", alternate = ["IsAttached"]) val isAttached: Boolean = false,
    /** Index into [PortMode] entries; out-of-range values fall back to SWITCH. */
    @SerializedName(value = "portMode", alternate = ["PortMode"]) val portMode: Int = 0,
    @SerializedName(value = "autoReverseMillisecond", alternate = ["AutoReverseMillisecond"]) val autoReverseMillisecond: Long = 0,
    @SerializedName(value = "beginTime", alternate = ["BeginTime"]) val beginTime: Long = 0,
    @SerializedName(value = "endTime", alternate = ["EndTime"]) val endTime: Long = 0,
    @SerializedName(value = "currentTime", alternate = ["CurrentTime"]) val currentTime: Long = 0,
    @SerializedName(value = "description", alternate = ["Description"]) val description: String? = null,
    val organizationName: String = "",
    val departmentName: String = "",
    @SerializedName(value = "category", alternate = ["Category"]) val category: String = "",
    /** Artwork key; used by PortArtworkCatalog when it is a known type. */
    val artworkType: String? = null,
    @SerializedName(value = "departmentId", alternate = ["DepartmentId"]) val departmentId: String? = null,
    @SerializedName(value = "stableKey", alternate = ["StableKey"]) val stableKey: String? = null,
    @SerializedName(value = "connectionStatus", alternate = ["ConnectionStatus"]) val connectionStatus: String? = null,
    @SerializedName(value = "lastSeen", alternate = ["LastSeen"]) val lastSeen: String? = null,
    /** Receive timestamp used to detect stale connection data. */
    @Transient val connectionObservedAt: Long = 0L,
) {
    // Scales 0..255 to the nearest whole percent, so a percent stored as 0..255 reads back unchanged.
    // For example, 128 gives 50 (50.19 rounded) and
    // 255 gives 100. Raw values outside 0..255 are clamped, so 300 gives 100 and a negative value
    // gives 0.
    val pwmPercent: Int
        get() = Math.round(pwmValue * 100f / 255f).coerceIn(0, 100)

    // Negative indexes also fall back to SWITCH, so a missing or bad portMode never throws.
    val mode: PortMode
        get() = PortMode.entries.getOrElse(portMode) { PortMode.SWITCH }
}
