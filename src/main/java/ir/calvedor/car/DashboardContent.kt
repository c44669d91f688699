package ir.calvedor.car

import androidx.compose.runtime.Composer

// Re-runs the dashboard composable with its captured arguments when its scope recomposes.
class DashboardContent(
    @JvmField val state: CarUiState,
    @JvmField val carViewModel: CarViewModel,
    @JvmField val musicViewModel: MusicPlayerViewModel,
    @JvmField val showMusic: Boolean,
    @JvmField val showStatus: Boolean,
    @JvmField val showCamera: Boolean,
    @JvmField val showTrips: Boolean,
    @JvmField val widgetVisibility: DashboardWidgetVisibility,
    @JvmField val onSettings: () -> Unit,
    @JvmField val onMusic: () -> Unit,
    @JvmField val onMap: () -> Unit,
    @JvmField val onCall: () -> Unit,
    @JvmField val changedFlags: Int,
    @JvmField val defaultFlags: Int
) : (Composer, Int) -> Unit {
    /**
     * Both view models are forwarded as the same captured references, not fresh lookups. The
     * single changedFlags and defaultFlags pair must match this fourteen-argument list, so adding
     * or reordering parameters needs matching flag changes.
     */
    override fun invoke(composer: Composer, changed: Int) = recomposeDashboard(
        state = state,
        carViewModel = carViewModel,
        musicViewModel = musicViewModel,
        showMusic = showMusic,
        showStatus = showStatus,
        showCamera = showCamera,
        showTrips = showTrips,
        widgetVisibility = widgetVisibility,
        onSettings = onSettings,
        onMusic = onMusic,
        onMap = onMap,
        onCall = onCall,
        changedFlags = changedFlags,
        defaultFlags = defaultFlags,
        composer = composer,
        changed = changed
    )
}
