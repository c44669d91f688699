/*
 * Shows an organization's events: a button at the top end calls the view model's openEvents, and
 * the remaining height holds either an empty-state message or a grid of event cards read from the
 * UI state. A card is marked as a favorite when its id matches one in the favorite list, and
 * tapping it toggles that favorite through the view model.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun OrganizationEventsContent(vm: CarViewModel, state: State<CarUiState>) {
    // The Box's weight of 1f gives the content all the height left below the button.
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { TextButton(onClick = { vm.openEvents() }, modifier = Modifier.align(Alignment.End).padding(horizontal = 18.dp)) { Text("رویداد‌ها") }; Box(Modifier.weight(1f)) {
        // The empty message appears only when loading is false, so an empty list still shows the
        // grid while loading. Cards are keyed by event id so they keep their identity when the
        // list changes.
        if (state.value.events.isEmpty() && !state.value.loading) EmptyState("رویداد قابل نمایشی در این سازمان وجود ندارد", Icons.Rounded.Event) else AdaptiveGrid { items(state.value.events, key = { it.id }) { event -> OrganizationEventCard(event, state.value.favoriteEvents.any { it.id == event.id }, vm::toggleFavoriteEvent) } }
    } }
}
