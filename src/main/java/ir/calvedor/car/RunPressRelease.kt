/*
 * Turns a port off after its auto-reverse delay, waiting at least one second (300 ms waits 1000
 * ms).
 */
package ir.calvedor.car

import ir.calvedor.car.data.Port
import kotlinx.coroutines.delay

internal suspend fun CarViewModel.runPressRelease(port: Port) {
    delay(port.autoReverseMillisecond.coerceAtLeast(1_000))
    updatePort(port.id) { it.copy(isOn = false) }
}
