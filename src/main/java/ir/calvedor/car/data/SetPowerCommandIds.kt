/*
 * Sends a power command for one port, choosing setOn or setOff by the flag.
 */
package ir.calvedor.car.data

suspend fun setPowerCommandIds(
    repository: Repository,
    on: Boolean,
    portId: String,
    requestId: String,
): List<String> {
    val envelope =
        if (on) {
            repository.api.setOn(portId, requestId)
        } else {
            repository.api.setOff(portId, requestId)
        }
    // Both branches share the envelope's requireCommandIds step, so callers get command ids either
    // way.
    return envelope.requireCommandIds()
}
