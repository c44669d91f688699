/*
 * Records each server connection state and stamps lastServerRecovery when the state goes from
 * DISCONNECTED to CONNECTED. On that same change, if the pin is unlocked, it verifies the session
 * in the background and refreshes the visible ports and favorite events. The previous value lives
 * in a shared Ref that is written only at the end of emit, so both checks compare against the
 * value from before this emission.
 */
package ir.calvedor.car

import ir.calvedor.car.data.ServerConnection

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ServerConnectionCollector(
    private val model: CarViewModel,
    private val previous: Ref.ObjectRef<ServerConnection?>,
) : FlowCollector<ServerConnection> {
    override suspend fun emit(value: ServerConnection) {
        model._state.update { cur ->
            cur.copy(
                connection = value,
                lastServerRecovery = if (
                    previous.element == ServerConnection.DISCONNECTED &&
                    value == ServerConnection.CONNECTED
                ) {
                    System.currentTimeMillis()
                } else {
                    cur.lastServerRecovery
                },
            )
        }
        // A first emission, where previous is still null, never counts as a recovery.
        if (
            previous.element == ServerConnection.DISCONNECTED &&
            value == ServerConnection.CONNECTED &&
            model.pinUnlocked.value
        ) {
            model.verifySessionAfterPin(inBackground = true)
            model.refreshVisiblePorts()
            model.refreshFavoriteEvents()
        }
        previous.element = value
    }
}
