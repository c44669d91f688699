/*
 * Forwards a port and its requested on or off state to CarViewModel.toggle.
 */
package ir.calvedor.car

import ir.calvedor.car.data.Port

internal class PortToggleAction(private val model: CarViewModel): Function2<Port, Boolean, Unit> {
    override fun invoke(
        port: Port,
        on: Boolean,
    ) {
        model.toggle(port, on)
    }
}
