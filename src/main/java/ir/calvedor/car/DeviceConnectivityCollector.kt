/*
 * Stores each emitted device connectivity value in the view model's state; update retries the copy
 * if the state changes at the same time.
 */
package ir.calvedor.car

import ir.calvedor.car.data.DeviceConnectivity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DeviceConnectivityCollector(
    private val model: CarViewModel
) : FlowCollector<DeviceConnectivity> {

    override suspend fun emit(value: DeviceConnectivity) {

        model._state.update {
            it.copy(deviceConnectivity = value)
        }

    }

}
