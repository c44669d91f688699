package ir.calvedor.car.data

suspend fun portsOf(
    repository: Repository,
    departmentId: String,
): List<Port> {
    // Taken before the request so every port carries the same sync time.
    val syncedAt = System.currentTimeMillis()
    // connectionObservedAt takes the local clock; the server's lastSeen stays as sent.
    return safePorts(ports = repository.api.ports(departmentId).requireData())
        .map { port ->
            port.copy(
                connectionObservedAt = syncedAt,
            )
        }
}
