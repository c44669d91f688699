/*
 * Adapts CarViewModel.toggleFavorite into a plain Port callback value.
 */
package ir.calvedor.car

import ir.calvedor.car.data.Port

internal class FavoriteToggleAction(private val model: CarViewModel): Function1<Port, Unit> {
    override fun invoke(port: Port) {
        model.toggleFavorite(port)
    }
}
