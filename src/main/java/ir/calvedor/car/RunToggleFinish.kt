package ir.calvedor.car

import ir.calvedor.car.data.Port
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

private suspend fun CarViewModel.runToggleFinish(port: Port) {
    delay(port.autoReverseMillisecond)
    // The switch has reversed itself unless it was switched on again with a later deadline.
    updatePort(port.id) { if (it.endTime <= System.currentTimeMillis()) it.copy(isOn = false, endTime = 0L) else it }
    // A failure here leaves usage unchanged.
    runCatching {
        _state.update { it.copy(usage = history.finishTimedUsage(historyScope(), port)) }
    }
}

// The automatic reversal RunToggle schedules for a timed switch that was turned on.
internal suspend fun runAutoReverse(port: Port, model: CarViewModel) = model.runToggleFinish(port)
