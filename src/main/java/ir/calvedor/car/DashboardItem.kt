package ir.calvedor.car

import ir.calvedor.car.data.OrganizationEvent
import ir.calvedor.car.data.Port

/**
 * One dashboard tile: a favourite port or a favourite event. The key ("port:<id>" or
 * "event:<id>") is what the saved dashboard order holds.
 */
sealed class DashboardItem {
    abstract val key: String

    data class PortItem(val port: Port) : DashboardItem() {
        override val key: String get() = "port:${port.id}"
    }

    data class EventItem(val event: OrganizationEvent) : DashboardItem() {
        override val key: String get() = "event:${event.id}"
    }
}

/**
 * The saved order first (keys whose favourite is gone are skipped), then the favourites not in it
 * yet: ports, then events, each in their list order.
 */
fun dashboardItems(
    favoritePorts: List<Port>,
    favoriteEvents: List<OrganizationEvent>,
    order: List<String>,
): List<DashboardItem> {
    val items = favoritePorts.map { DashboardItem.PortItem(it) } + favoriteEvents.map { DashboardItem.EventItem(it) }
    val byKey = items.associateBy { it.key }
    return (order.mapNotNull { byKey[it] } + items).distinctBy { it.key }
}

/**
 * Moves key by direction places (-1 earlier, 1 later), stopping at either end. An unknown key
 * leaves the order as it is.
 */
fun moveDashboardItem(keys: List<String>, key: String, direction: Int): List<String> {
    val index = keys.indexOf(key)
    if (index < 0) return keys
    val target = (index + direction).coerceIn(0, keys.lastIndex)
    return keys.toMutableList().apply { add(target, removeAt(index)) }
}
