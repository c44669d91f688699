package ir.calvedor.car

import ir.calvedor.car.data.Port
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

private suspend fun CarViewModel.runToggleFinish(port: Port) {
    delay(port.autoReverseMillisecond)
    // A failure here leaves activeUsage unchanged.
    runCatching {
        _state.update { it.copy(activeUsage = history.finishTimedUsage(historyScope(), port)) }
    }
}
