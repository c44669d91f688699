/*
 * Forwards a port id to CarViewModel.togglePortSensitivity as a String callback.
 */
package ir.calvedor.car

internal class PortSensitivityAction(private val model: CarViewModel): Function1<String, Unit> {
    override fun invoke(portId: String) {
        model.togglePortSensitivity(portId)
    }
}
