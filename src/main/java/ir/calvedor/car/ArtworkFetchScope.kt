/*
 * Looks up the icon of every port id in the request concurrently, one async child per id, and
 * returns only after all of them have finished.
 */
package ir.calvedor.car

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CarViewModel.fetchPortArtwork(
    request: PortArtworkRequest,
    portIconsSem: Semaphore,
) {
    val ids = request.portIds
    // coroutineScope suspends until every child completes; loadPortIcon catches ordinary
    // exceptions itself, so one failed port does not cancel the others.
    coroutineScope {
        ids.map { portId ->
            async { loadPortIcon(portIconsSem, portId, request) }
        }.awaitAll()
    }
}
