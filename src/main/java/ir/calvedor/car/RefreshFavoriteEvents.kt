/*
 * Keeps stored favorite events current, one organization at a time. Each organization's events are
 * fetched, and favorites from that organization are swapped for the fetched event with the same id
 * or dropped if none matches. The result is saved through favorites and written into state, while
 * favorites of other organizations pass through unchanged.
 */
package ir.calvedor.car

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun CarViewModel.refreshFavoriteEvents(
    organizationIds: List<String>,
    username: String?,
    driver: String,
) {
    for (organizationId in organizationIds) {
        try {
            val current = repository.events(organizationId)
            // A change of user or driver during the fetch makes the result stale, so the whole
            // refresh stops.
            if (currentUsername != username || activeDriver != driver) return
            val refreshed = _state.value.favoriteEvents.mapNotNull { favorite ->
                if (favorite.organizationId != organizationId) return@mapNotNull favorite
                current.firstOrNull { it.id == favorite.id }
            }
            favorites.saveEvents(username, refreshed, driver)
            _state.update { it.copy(favoriteEvents = refreshed) }
        } catch (error: CancellationException) {
            // Rethrowing keeps cancellation working; any other failure skips only this
            // organization.
            throw error
        } catch (_: Exception) {
            // در صورت خطا، سازمان بعدی بررسی می‌شود.
        }
    }
}
