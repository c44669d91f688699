/*
 * Merges fresh connection data into ports for each department. The department's ports are fetched,
 * and each port in both the port list and the favorite list is matched by id, or by its stable key
 * when that key is not blank. A match is applied through withConnectionFrom. A port with no match,
 * or one for which withConnectionFrom returns null, stays as it was.
 */
package ir.calvedor.car

import ir.calvedor.car.data.Port
import ir.calvedor.car.data.withConnectionFrom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun CarViewModel.refreshPortConnections(
    departments: List<String>,
    username: String?,
    driver: String,
) {
    for (departmentId in departments) {
        try {
            val current = repository.ports(departmentId)
            // Stops all remaining departments if the user or driver changed while this fetch was
            // suspended.
            if (username != currentUsername || driver != activeDriver) return
            _state.update { old ->
                fun Port.refreshed(): Port {
                    val match = current.firstOrNull { candidate ->
                        candidate.id == id || (!stableKey.isNullOrBlank() && candidate.stableKey == stableKey)
                    } ?: return this
                    return withConnectionFrom(match) ?: this
                }
                old.copy(
                    ports = old.ports.map(Port::refreshed),
                    favoritePorts = old.favoritePorts.map(Port::refreshed),
                )
            }
        } catch (error: CancellationException) {
            // Cancellation must propagate; other errors skip this department and keep the ports
            // already merged.
            throw error
        } catch (_: Exception) {
            // آخرین وضعیت موفق قابل استفاده می‌ماند.
        }
    }
}
