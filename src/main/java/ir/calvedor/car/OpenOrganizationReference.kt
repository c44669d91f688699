package ir.calvedor.car

import ir.calvedor.car.data.Organization

/** Bound reference to [CarViewModel.openOrganization], ignoring the returned job. */
private class OpenOrganizationReference(private val vm: CarViewModel) : (Organization) -> Unit {
    override fun invoke(organization: Organization) {
        // The call's result is dropped so this fits the (Organization) -> Unit type.
        vm.openOrganization(organization)
    }
}
