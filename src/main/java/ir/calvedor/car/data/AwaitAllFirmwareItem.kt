/*
 * Suspends until the repository's firmware wait for one command id returns.
 */
package ir.calvedor.car.data

suspend fun awaitAllFirmwareItem(repository: Repository, commandId: String) {
    repository.awaitFirmware(commandId)
}
