package ir.calvedor.car.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Waits for the firmware of every given id, awaiting each one concurrently.
 */
suspend fun CoroutineScope.awaitAllFirmwareIds(
    commandIds: List<String>,
    repository: Repository,
) {
    // An empty list returns at once. Awaits run concurrently, and awaitAll throws on the first
    // failure.
    commandIds
        .map { commandId ->
            async {
                awaitAllFirmwareItem(
                    repository = repository,
                    commandId = commandId,
                )
            }
        }
        .awaitAll()
}
