/*
 * Suspends while the given update manager runs check with true.
 */
package ir.calvedor.car

internal suspend fun checkForAppUpdate(updateManager: AppUpdateManager) {
    updateManager.check(true)
}
