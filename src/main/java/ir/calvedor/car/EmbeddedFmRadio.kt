package ir.calvedor.car

/**
 * A radio built into the app, tried by openFmRadio before any external radio app. The app has
 * none yet.
 */
interface EmbeddedFmRadio {
    fun isSupported(): Boolean

    fun open(): Boolean
}
