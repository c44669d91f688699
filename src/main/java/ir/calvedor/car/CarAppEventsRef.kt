package ir.calvedor.car

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound no-argument callback for back on the events page. The receiver must be non-null when invoked,
 * or the cast throws.
 */
internal class CarAppEventsRef(vm: CarViewModel?) :
    FunctionReferenceImpl(
        0,
        vm,
        CarViewModel::class.java,
        "back",
        "back()Z",
        0
    ), Function0<Any?> {
    override fun invoke(): Any? {
        return (receiver as CarViewModel).back()
    }
}
