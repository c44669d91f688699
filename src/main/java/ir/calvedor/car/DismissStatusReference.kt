package ir.calvedor.car

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Wraps an AppUpdateManager as a no-argument function that calls dismissStatus on it.
 */
internal class DismissStatusReference(updateManager: AppUpdateManager?) :
    FunctionReferenceImpl(
        0,
        updateManager,
        AppUpdateManager::class.java,
        "dismissStatus",
        "dismissStatus()V",
        0
    ), Function0<Any?> {
    /**
     * A null updateManager makes this cast throw, so it must be non-null.
     */
    override fun invoke() {
        (receiver as AppUpdateManager).dismissStatus()
    }
}
