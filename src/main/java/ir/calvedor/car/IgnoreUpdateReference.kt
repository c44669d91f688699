package ir.calvedor.car

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Wraps an AppUpdateManager as a one-argument function that forwards an AvailableUpdate to its
 * ignore method.
 */
internal class IgnoreUpdateReference(updateManager: AppUpdateManager?) :
    FunctionReferenceImpl(
        1,
        updateManager,
        AppUpdateManager::class.java,
        "ignore",
        "ignore(Lir/calvedor/car/AvailableUpdate;)V",
        0
    ), Function1<AvailableUpdate, Any?> {
    /**
     * The update is passed through unchanged. A null receiver makes the cast throw.
     */
    override fun invoke(update: AvailableUpdate) {
        (receiver as AppUpdateManager).ignore(update)
    }
}
