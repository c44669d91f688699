/*
 * Forwards a port and a percent unchanged to CarViewModel.setPwm, with no range check here.
 */
package ir.calvedor.car

import ir.calvedor.car.data.Port

internal class SetPwmAction(private val model: CarViewModel): Function2<Port, Int, Unit> {
    override fun invoke(
        port: Port,
        percent: Int,
    ) {
        model.setPwm(port, percent)
    }
}
