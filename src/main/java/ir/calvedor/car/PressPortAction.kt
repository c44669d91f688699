/*
 * Passes each pressed Port to CarViewModel.press as a function value.
 */
package ir.calvedor.car

import ir.calvedor.car.data.Port

internal class PressPortAction(private val model: CarViewModel): Function1<Port, Unit> {
    override fun invoke(port: Port) {
        model.press(port)
    }
}
