/*
 * Represents one organization event read from JSON by Gson and turns its raw status text into a
 * display label. Each field accepts both a camelCase and a PascalCase key.
 */
package ir.calvedor.car.data

import com.google.gson.annotations.SerializedName

/**
 * The constructor defaults make every text field empty and isManual false when a value is left
 * unset. The date, time, duration and trigger fields stay null when they are absent.
 */
data class OrganizationEvent(
    @SerializedName(value = "id", alternate = ["Id"]) val id: String = "",
    @SerializedName(value = "name", alternate = ["Name"]) val name: String = "",
    @SerializedName(value = "organizationIdEncrypted", alternate = ["OrganizationIdEncrypted"]) val organizationId: String = "",
    @SerializedName(value = "organizationName", alternate = ["OrganizationName"]) val organizationName: String = "",
    @SerializedName(value = "status", alternate = ["Status"]) val status: String = "",
    @SerializedName(value = "isManual", alternate = ["IsManual"]) val isManual: Boolean = false,
    @SerializedName(value = "startDate", alternate = ["StartDate"]) val startDate: String? = null,
    @SerializedName(value = "startTime", alternate = ["StartTime"]) val startTime: String? = null,
    @SerializedName(value = "endDate", alternate = ["EndDate"]) val endDate: String? = null,
    @SerializedName(value = "endTime", alternate = ["EndTime"]) val endTime: String? = null,
    @SerializedName(value = "durationSeconds", alternate = ["DurationSeconds"]) val durationSeconds: Int? = null,
    @SerializedName(value = "triggerEventName", alternate = ["TriggerEventName"]) val triggerEventName: String? = null
) {
    /**
     * Returns a fixed Persian label for known statuses. Status values are matched
     * case-insensitively: "Completed" lowercases to "completed" and gets that label. The spellings
     * "canceled" and "cancelled" share one label, as do "scheduled" and "pending". An unknown
     * status such as "paused" is returned unchanged, and a blank status gets the fallback label.
     */
    fun getStatusLabel(): String {
        return when (status.lowercase()) {
            "running" -> "در حال اجرا"
            "scheduled" -> "در انتظار اجرا"
            "pending" -> "در انتظار اجرا"
            "completed" -> "پایان‌یافته"
            "canceled" -> "لغوشده"
            "cancelled" -> "لغوشده"
            "failed" -> "ناموفق"
            "idle" -> "آماده"
            else -> status.ifBlank { "نامشخص" }
        }
    }
}
