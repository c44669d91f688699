/*
 * Drops null requests and requests with a blank username or no connection, then fetches the
 * artwork with at most four icon lookups running at once.
 */
package ir.calvedor.car

import kotlinx.coroutines.sync.Semaphore

internal suspend fun CarViewModel.handleArtworkRequest(request: PortArtworkRequest?) {
    if (request == null) return
    val req = request.takeIf {
        it.username.isNotBlank() &&
            it.connected
    } ?: return
    val portIconsSem = Semaphore(4)
    fetchPortArtwork(req, portIconsSem)
}
