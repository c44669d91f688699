package ir.calvedor.car

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Wraps a CarViewModel as a two-argument function that forwards a favorite id and an Int to
 * moveDashboardFavorite.
 */
internal class MoveDashboardFavoriteReference(vm: CarViewModel?) :
    FunctionReferenceImpl(
        2,
        vm,
        CarViewModel::class.java,
        "moveDashboardFavorite",
        "moveDashboardFavorite(Ljava/lang/String;I)V",
        0
    ), Function2<String, Int, Any?> {
    /**
     * Both arguments pass through as given, with no range check here. A null vm makes the cast
     * throw.
     */
    override fun invoke(favoriteId: String, move: Int) {
        (receiver as CarViewModel).moveDashboardFavorite(favoriteId, move)
    }
}
