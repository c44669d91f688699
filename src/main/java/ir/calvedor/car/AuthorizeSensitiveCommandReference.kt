/*
 * Wraps a CarViewModel as a no-argument function whose invocation calls authorizeSensitiveCommand
 * on it.
 */
package ir.calvedor.car

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AuthorizeSensitiveCommandReference(vm: CarViewModel?) :
    FunctionReferenceImpl(
        0,
        vm,
        CarViewModel::class.java,
        "authorizeSensitiveCommand",
        "authorizeSensitiveCommand()V",
        0
    ), Function0<Any?> {
    /**
     * The receiver must be non-null, because a null vm makes the cast throw.
     */
    override fun invoke() {
        (receiver as CarViewModel).authorizeSensitiveCommand()
    }
}
