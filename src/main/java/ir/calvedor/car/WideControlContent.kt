/*
 * Lays out the wide-screen control view, with a fixed-width side panel holding
 * WideControlSurfaceContent and, to its right, a grid of PortCard entries or an empty-state
 * message. Everything shown is read from the CarUiState passed in, and every card action is
 * forwarded to CarViewModel through method references.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ElectricalServices
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds one view model and one state snapshot, so a new instance is needed to render a new state.
 */
internal class WideControlContent(
    private val vm: CarViewModel,
    private val state: CarUiState,
) {
    /**
     * Being an extension on BoxWithConstraintsScope, this can only be invoked inside a
     * BoxWithConstraints, which supplies maxWidth.
     */
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // For example, a maxWidth of 700dp gets a 220dp panel, which leaves 480dp for the grid and
        // so a single column.
        val panelWidth = when {
            maxWidth >= 840.dp -> 280.dp
            maxWidth >= 600.dp -> 220.dp
            else -> 150.dp
        }
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Surface(
                modifier = Modifier
                    .width(panelWidth)
                    .fillMaxHeight(),
                color = MaterialTheme.colorScheme.surface.copy(alpha = .92f),
                contentColor = MaterialTheme.colorScheme.onSurface,
                tonalElevation = 4.dp,
            ) {
                WideControlSurfaceContent(vm, state)
            }
            // weight(1f) gives this box all the row width the panel does not use.
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // The message appears only once loading has finished; an empty list while loading
                // shows the progress bar over an empty area instead.
                if (state.ports.isEmpty() && !state.loading) {
                    EmptyState(
                        if (state.departments.isEmpty()) "واحدی در این سازمان وجود ندارد" else "پورتی در این واحد تعریف نشده",
                        Icons.Rounded.ElectricalServices,
                    )
                } else {
                    // Two columns need 772dp of grid width: two 360dp cells, one 16dp gap and 36dp
                    // of padding.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(360.dp),
                        contentPadding = PaddingValues(18.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Keying by id keeps each card's identity when the list changes; the lazy
                        // grid rejects duplicate keys. Favorite status is found by scanning
                        // favoritePorts for each card.
                        items(state.ports, key = { it.id }) { port ->
                            PortCard(
                                port = port,
                                pending = port.id in state.pendingPortIds,
                                favorite = state.favoritePorts.any { f -> f.id == port.id },
                                sensitive = port.id in state.sensitivePortIds,
                                onToggleFav = vm::toggleFavorite,
                                onToggleSensitive = vm::togglePortSensitivity,
                                onToggle = vm::toggle,
                                onPress = vm::press,
                                onPwm = vm::setPwm,
                            )
                        }
                    }
                }
                // It is declared after the content so it draws on top of it, pinned to the top
                // edge.
                if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
            }
        }
    }
}
