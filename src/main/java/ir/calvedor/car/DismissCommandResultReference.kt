package ir.calvedor.car

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Wraps a CarViewModel as a no-argument function that calls dismissCommandResult on it.
 */
internal class DismissCommandResultReference(vm: CarViewModel?) :
    FunctionReferenceImpl(
        0,
        vm,
        CarViewModel::class.java,
        "dismissCommandResult",
        "dismissCommandResult()V",
        0
    ), Function0<Any?> {
    /**
     * The cast throws if vm was null, so a non-null receiver is required.
     */
    override fun invoke() {
        (receiver as CarViewModel).dismissCommandResult()
    }
}
