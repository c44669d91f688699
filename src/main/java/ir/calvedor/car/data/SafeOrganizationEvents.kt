/*
 * Reduces a list of parsed events to the usable ones for a single organization.
 */
package ir.calvedor.car.data

// Gson may leave non-null properties as null, hence the null-tolerant checks below.
fun safeOrganizationEvents(
    events: List<OrganizationEvent?>,
    organizationId: String? = null
): List<OrganizationEvent> {
    // Nulls are removed first, then events lacking an id or name. A non-null organizationId
    // argument replaces each event's own. Events still without an organization are dropped, and
    // only the first event per id is kept.
    return events.filterNotNull()
        .asSequence()
        .filter { !it.id.isNullOrBlank() && !it.name.isNullOrBlank() }
        .map { event ->
            event.copy(
                organizationId = organizationId ?: event.organizationId ?: "",
                organizationName = event.organizationName ?: "",
                status = event.status ?: ""
            )
        }
        .filter { it.organizationId.isNotBlank() }
        .distinctBy { it.id }
        .toList()
}
