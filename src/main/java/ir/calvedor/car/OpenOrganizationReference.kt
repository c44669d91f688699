package ir.calvedor.car

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.calvedor.car.data.Organization

/** Bound reference to [CarViewModel.openOrganization], ignoring the returned job. */
private class OpenOrganizationReference(private val vm: CarViewModel) : (Organization) -> Unit {
    override fun invoke(organization: Organization) {
        // The call's result is dropped so this fits the (Organization) -> Unit type.
        vm.openOrganization(organization)
    }
}

/** The organization card's action, rebuilt only for another view model. */
@Composable
internal fun organizationAction(vm: CarViewModel): (Organization) -> Unit =
    remember(vm) { OpenOrganizationReference(vm) }
