/*
 * Shows the user's organizations from UI state as a grid of cards, or an empty-state message once
 * loading ends with none.
 */
package ir.calvedor.car

import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Business
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun OrganizationsGridContent(state: State<CarUiState>, vm: CarViewModel) {
    // An empty list while still loading takes the grid branch, which then renders nothing.
    if (state.value.organizations.isEmpty() && !state.value.loading) {
        EmptyState("سازمانی برای شما ثبت نشده", Icons.Rounded.Business)
    } else {
        AdaptiveGrid {
            // Ids must be unique, because duplicate keys make the lazy grid throw.
            items(state.value.organizations, key = { it.id }) {
                OrganizationCard(
                    organization = it,
                    action = organizationAction(vm),
                    onOpenEvents = vm::openEvents,
                )
            }
        }
    }
}
