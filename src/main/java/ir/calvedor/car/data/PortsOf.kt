package ir.calvedor.car.data

suspend fun portsOf(
    repository: Repository,
    departmentId: String,
): List<Port> {
    // Taken before the request so every port carries the same sync time.
    val syncedAt = System.currentTimeMillis()
    // lastSeenAt is overwritten with the local clock, replacing any value the server sent.
    return safePorts(ports = repository.api.ports(departmentId).requireData())
        .map { port ->
            port.copy(
                connectionObservedAt = syncedAt,
            )
        }
}
