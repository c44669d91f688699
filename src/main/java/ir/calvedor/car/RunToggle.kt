package ir.calvedor.car

import ir.calvedor.car.data.Port
import ir.calvedor.car.data.PortMode
import kotlinx.coroutines.launch

// Sends the power command for a port and returns the UI update to apply once
// the command has gone through.
suspend fun runToggle(
    port: Port,
    model: CarViewModel,
    on: Boolean,
    onSent: () -> Unit,
): () -> Unit {
    // TOGGLE ports let the repository flip the state and report the result;
    // other ports are set to the requested power.
    val appliedPower =
        if (port.mode == PortMode.TOGGLE) {
            model.repository.togglePower(port.id, onSent)
        } else {
            model.repository.setPower(port.id, on, onSent)
            on
        }

    // Deferred so the caller chooses when the UI update runs.
    return { applyToggle(model, port, appliedPower) }
}

private fun applyToggle(model: CarViewModel, port: Port, appliedPower: Boolean) {
    // One timestamp feeds both powerAppliedAt and the reversal deadline so they agree.
    val appliedAt = System.currentTimeMillis()
    model.updatePort(port.id) { live ->
        live.copy(
            isOn = appliedPower,
            endTime =
                if (appliedPower && port.mode == PortMode.TIMED_SWITCH) {
                    // The deadline uses the live port's delay: applied at 1000 with 5000 ms gives
                    // 6000.
                    appliedAt + live.autoReverseMillisecond
                } else {
                    // Zero marks no pending reversal, including whenever power ends off.
                    0L
                },
            beginTime = appliedAt,
        )
    }
    model.recordUsage(port, appliedPower)

    // A timed switch that was turned on schedules its automatic reversal.
    if (appliedPower && port.mode == PortMode.TIMED_SWITCH && port.autoReverseMillisecond > 0L) {
        model.accountScope.launch { runAutoReverse(port, model) }
    }
}
