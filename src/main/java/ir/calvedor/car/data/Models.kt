/*
 * Cleans port, organization and department lists from the backend and unwraps ApiEnvelope
 * responses, throwing ApiException when a call failed or returned incomplete data. The safe
 * functions drop entries with a blank id, fill missing text fields, and keep the first entry for
 * each id. The require functions check status before data. requireCommandIds falls back to
 * requireCommandId when no commandIds field is present.
 */
package ir.calvedor.car.data

import com.google.gson.JsonElement

/**
 * A null or blank displayName is replaced by a fixed label followed by the port number. Other text
 * fields become empty strings.
 */
fun safePorts(ports: List<Port>): List<Port> = ports.filterNotNull()
    .filter { !it.id.isNullOrBlank() }
    .map { port ->
        port.copy(
            id = port.id,
            displayName = port.displayName?.ifBlank { "پورت ${port.number}" } ?: "پورت ${port.number}",
            organizationName = port.organizationName.orEmpty(),
            departmentName = port.departmentName.orEmpty(),
            category = port.category.orEmpty(),
        )
    }
    .distinctBy { it.id }

/**
 * Same pattern as safePorts. A blank name gets a fixed fallback label.
 */
fun safeOrganizations(items: List<Organization>): List<Organization> = items.filterNotNull()
    .filter { !it.id.isNullOrBlank() }
    .map { organization ->
        organization.copy(
            name = organization.name.orEmpty().ifBlank { "سازمان" },
            address = organization.address.orEmpty(),
            category = organization.category.orEmpty(),
        )
    }
    .distinctBy { it.id }

fun safeDepartments(items: List<Department>): List<Department> = items.filterNotNull()
    .filter { !it.id.isNullOrBlank() }
    .map { department ->
        department.copy(
            name = department.name.orEmpty().ifBlank { "واحد" },
            category = department.category.orEmpty(),
        )
    }
    .distinctBy { it.id }

/**
 * Prefers a non-blank message parsed from errors, then a non-blank status message. Null tells
 * callers to use their own fixed message.
 */
private fun ApiEnvelope<*>.backendError(): String? =
    errors?.let { parseApiError(it.toString())?.takeIf(String::isNotBlank) }
        ?: status?.message?.takeIf(String::isNotBlank)

fun <T> ApiEnvelope<T>.requireData(): T {
    val currentStatus = status
    // A missing status counts as success here, so only an explicit failure throws. A null data
    // still throws below.
    if (currentStatus != null && !currentStatus.success) {
        throw ApiException(backendError() ?: "عملیات ناموفق بود")
    }
    return data ?: throw ApiException("پاسخ سرویس کامل نیست")
}

fun ApiEnvelope<*>.requireSuccess() {
    val currentStatus = status
    if (currentStatus != null && !currentStatus.success) {
        throw ApiException(backendError() ?: "عملیات ناموفق بود")
    }
}

fun ApiEnvelope<JsonElement?>.requireCommandId(): String {
    val currentStatus = status
    // Unlike requireData, a missing status is treated as failure.
    if (currentStatus == null || !currentStatus.success) {
        throw ApiException(backendError() ?: "ارسال فرمان ناموفق بود")
    }
    val responseData = data ?: throw ApiException("شناسه پیگیری فرمان از سرور دریافت نشد")
    // Takes either a bare JSON string or an object. For an object, the first present non-null key
    // in list order wins, so {"Id":"a1"} yields "a1".
    val value = when {
        responseData.isJsonPrimitive && responseData.asJsonPrimitive.isString -> responseData.asString
        responseData.isJsonObject -> listOf("commandId", "CommandId", "id", "Id")
            .firstNotNullOfOrNull { key ->
                responseData.asJsonObject.get(key)
                    ?.takeUnless { it.isJsonNull }
                    ?.asString
            }
        else -> null
    }
    return value
        ?.trim()
        ?.takeIf { it.isNotBlank() && it != "00000000-0000-0000-0000-000000000000" }
        ?: throw ApiException("شناسه پیگیری فرمان از سرور دریافت نشد")
}

fun ApiEnvelope<JsonElement?>.requireCommandIds(): List<String> {
    val currentStatus = status
    if (currentStatus == null || !currentStatus.success) {
        throw ApiException(backendError() ?: "ارسال فرمان ناموفق بود")
    }
    val responseData = data
    val arrayElement = responseData
        ?.takeIf { it.isJsonObject }
        ?.asJsonObject
        ?.let { value ->
            value.get("commandIds") ?: value.get("CommandIds")
        }
    // Used when data is not an object or has neither spelling of the key.
    if (arrayElement == null) return listOf(requireCommandId())
    if (!arrayElement.isJsonArray) throw ApiException("شناسه‌های پیگیری فرمان معتبر نیستند")
    // A single invalid element fails the whole call. Duplicates are then dropped, so ["x","x"]
    // returns ["x"].
    val ids = arrayElement.asJsonArray.map { item ->
        item.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString
            ?.trim()
            ?.takeIf { it.isNotBlank() && it != "00000000-0000-0000-0000-000000000000" }
            ?: throw ApiException("شناسهٔ پیگیری فرمان معتبر نیست")
    }.distinct()
    if (ids.isEmpty()) throw ApiException("هیچ کنترلری برای پیگیری اجرای فرمان معرفی نشد")
    return ids
}
