/*
 * Holds a MusicPlayerViewModel receiver as a zero-arity function, and each invoke casts it and
 * calls playPause.
 */
package ir.calvedor.car

import kotlin.jvm.internal.FunctionReferenceImpl

private class PlayPauseFunction(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    MusicPlayerViewModel::class.java,
    "playPause",
    "playPause()V",
    0,
), Function0<Any?> { override fun invoke(): Any? = (this.receiver as MusicPlayerViewModel).playPause() }
