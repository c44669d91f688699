/*
 * Fetches a port's icon name, returning null when it is absent or not listed in
 * PortArtworkCatalog.types.
 */
package ir.calvedor.car.data

suspend fun portArtworkTypeOf(
    repository: Repository,
    portId: String,
): String? {
    return repository.api
        .portIcon(portId = portId)
        .requireData()
        .icon
        ?.takeIf { it in PortArtworkCatalog.types }
}
