/*
 * Searches events by sending the organization id as organizationIdEncrypted in the request body,
 * then hands the results and that same id to safeOrganizationEvents.
 */
package ir.calvedor.car.data

suspend fun eventsOf(
    repository: Repository,
    organizationId: String,
): List<OrganizationEvent> {
    return safeOrganizationEvents(
        events = repository.api
            .events(body = EventSearchRequest(organizationIdEncrypted = organizationId))
            .requireData(),
        organizationId = organizationId,
    )
}
