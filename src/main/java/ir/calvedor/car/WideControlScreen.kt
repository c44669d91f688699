package ir.calvedor.car

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * An organization's departments beside the selected department's ports (WideControlContent),
 * under the page header; back returns to the organizations.
 */
@Composable
internal fun WideControlScreen(
    state: CarUiState,
    vm: CarViewModel,
    showUserProfile: Boolean,
    onLock: () -> Unit,
    onSettings: () -> Unit,
) {
    CatalogScreen(
        title = state.selectedOrganization?.name ?: "پورت‌ها",
        subtitle = state.selectedDepartment?.name ?: "واحد را انتخاب کنید",
        // WideControlContent shows its own progress bar over the grid.
        loading = false,
        connection = state.connection,
        connectivity = state.deviceConnectivity,
        profile = state.userProfile,
        showUserProfile = showUserProfile,
        showBack = true,
        onBack = { vm.back() },
        onLock = onLock,
        onSettings = onSettings,
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            with(WideControlContent(vm, state)) { this@BoxWithConstraints.invoke() }
        }
    }
}

/** The department panel of WideControlContent. */
@Composable
internal fun WideControlSurfaceContent(vm: CarViewModel, state: CarUiState) {
    DepartmentListContent(vm, state)()
}
