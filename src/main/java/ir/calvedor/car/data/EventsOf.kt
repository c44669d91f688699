package ir.calvedor.car.data

suspend fun eventsOf(
    repository: Repository,
    organizationId: String,
): List<OrganizationEvent> {
    // The same organizationId drives the search and is also handed to safeOrganizationEvents.
    return safeOrganizationEvents(
        values = repository.api
            .events(search = EventSearchRequest(organizationId = organizationId))
            .requireData(),
        organizationId = organizationId,
    )
}
