/*
 * Builds an artwork request for the ports in the current and favorite lists, or returns null when
 * icons are not allowed.
 */
package ir.calvedor.car

import ir.calvedor.car.data.ServerConnection

internal fun CarViewModel.buildArtworkRequest(
    state: CarUiState,
    revision: Int,
    connection: ServerConnection,
    allowIcons: Boolean,
): PortArtworkRequest? {
    // A port in both lists is requested once, so ports [a, b] and favorites [b, c] give ids [a, b,
    // c].
    val ids = (state.ports + state.favoritePorts).map { it.id }.distinct()
    if (!allowIcons) return null
    return PortArtworkRequest(
        username = currentUsername,
        portIds = ids,
        connected = connection == ServerConnection.CONNECTED,
        revision = revision,
    )
}
