/*
 * Renders the port at the given index as a PortCard, looking up its pending, favorite and
 * sensitive flags in the UI state by port id.
 */
package ir.calvedor.car

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.calvedor.car.data.Port

@Composable
private fun PortsListItem(
    scope: LazyItemScope,
    index: Int,
    items: List<Port>,
    state: CarUiState,
    vm: CarViewModel,
) {
    val p = items[index]
    PortCard(
        port = p,
        pending = state.pendingPortIds.contains(p.id),
        favorite = state.favoritePorts.any { it.id == p.id },
        sensitive = state.sensitivePortIds.contains(p.id),
        onToggleFav = vm::toggleFavorite,
        onToggleSensitive = vm::togglePortSensitivity,
        onToggle = vm::toggle,
        onPress = vm::press,
        onPwm = vm::setPwm,
    )
}
