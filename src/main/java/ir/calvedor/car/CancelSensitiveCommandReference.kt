/*
 * Wraps a CarViewModel as a no-argument function that calls cancelSensitiveCommand on it.
 */
package ir.calvedor.car

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CancelSensitiveCommandReference(vm: CarViewModel?) :
    FunctionReferenceImpl(
        0,
        vm,
        CarViewModel::class.java,
        "cancelSensitiveCommand",
        "cancelSensitiveCommand()V",
        0
    ), Function0<Any?> {
    /**
     * A null receiver makes this cast throw, so vm must be non-null.
     */
    override fun invoke() {
        (receiver as CarViewModel).cancelSensitiveCommand()
    }
}
