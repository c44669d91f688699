/*
 * Looks up one port's artwork type while holding a semaphore permit, saves it, and writes it into
 * the matching entries of both port lists in the state.
 */
package ir.calvedor.car

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun CarViewModel.loadPortIcon(
    portIconsSem: Semaphore,
    portId: String,
    request: PortArtworkRequest,
) {
    portIconsSem.withPermit {
        try {
            val type = repository.portArtworkType(portId)
            // If the user changed during the lookup, the result is dropped, so it is not saved or
            // shown under another user.
            if (currentUsername != request.username) return
            portIcons.save(request.username, portId, type)
            // The favorites are saved inside the update lambda, which can run more than once when
            // the state changes concurrently, so this save may repeat.
            _state.update { cur ->
                val favoritePorts =
                    cur.favoritePorts.map {
                        if (it.id == portId) it.copy(artworkType = type) else it
                    }
                favorites.save(request.username, favoritePorts, activeDriver)
                cur.copy(
                    favoritePorts = favoritePorts,
                    ports =
                        cur.ports.map {
                            if (it.id == portId) it.copy(artworkType = type) else it
                        },
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the enclosing scope can stop; every other exception is
            // swallowed below.
            throw e
        } catch (_: Exception) {
            // A failed lookup leaves this port unchanged and does not cancel the others.
        }
    }
}
