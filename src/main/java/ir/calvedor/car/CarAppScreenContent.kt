/*
 * Renders the car app screen that matches a given Screen value, as the content of an
 * AnimatedContent transition. The class holds the view models and shared Compose state holders
 * handed in by its caller. Each invoke reads current values from those holders and builds
 * callbacks that write back into them: opening customize, settings or music, and locking by
 * clearing the unlocked flag. Reading the state values during composition makes a later change to
 * them recompose this content. Callbacks are wrapped in remember so the same instances are passed
 * down across recompositions.
 */
package ir.calvedor.car

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Content of `CarApp`'s `AnimatedContent`: renders the screen that matches
 * the target [Screen].
 */
internal class CarAppScreenContent(
    private val vm: CarViewModel,
    private val wide: Boolean,
    private val musicVm: MusicPlayerViewModel,
    private val musicVisibleDelegate: MutableState<Boolean>,
    private val unlockedDelegate: MutableState<Boolean>,
    private val stateDelegate: State<CarUiState>,
    private val showFmRadioDelegate: MutableState<Boolean>,
    private val showUserProfileDelegate: MutableState<Boolean>,
    private val drivingModeDelegate: MutableState<Boolean>,
    private val comfortableDashboardCardsDelegate: MutableState<Boolean>,
    private val dashboardWidgetsDelegate: MutableState<DashboardWidgetVisibility>,
    private val customizeVisibleDelegate: MutableState<Boolean>,
    private val settingsVisibleDelegate: MutableState<Boolean>,
) {
    /**
     * The suppression covers the casts of remembered values to Function0<Unit> in every branch
     * below.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(scope: AnimatedContentScope, targetScreen: Screen) {
        // Opens a trace section only while tracing is active. It is paired with the traceEventEnd
        // check after the when, so both run in the same composition pass.
        if (isTraceInProgress()) {
            traceEventStart(1322396709, 0, -1, "ir.calvedor.car.CarApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:448)")
        }
        when (targetScreen) {
            Screen.LOGIN -> {
                // LoginScreen receives the current snapshot of the UI state. Because it is read
                // here, any change to stateDelegate recomposes this branch.
                LoginScreen(stateDelegate.value, vm, wide)
            }
            Screen.DASHBOARD -> {
                // All values are read once at the top of the branch and passed as plain values, so
                // DashboardScreen sees one consistent snapshot per recomposition.
                val ui = stateDelegate.value
                val showFmRadio = showFmRadioDelegate.value
                val showUserProfile = showUserProfileDelegate.value
                val drivingMode = drivingModeDelegate.value
                val comfortableDashboardCards = comfortableDashboardCardsDelegate.value
                val widgetVisibility = dashboardWidgetsDelegate.value

                // This remember has no key, so one lambda instance is kept for as long as this
                // branch stays in the composition. Leaving the branch and coming back creates a
                // new one.
                val customizeValue = remember {
                    { customizeVisibleDelegate.value = true }
                }
                // The lambda already has the shape () -> Unit, because its body ends in an
                // assignment. The cast only restates that type.
                val onCustomize = customizeValue as Function0<Unit>

                // The lambda is rebuilt only when a different musicVisibleDelegate instance
                // arrives, so it always writes to the state object currently in use.
                // drivingModeDelegate is read when the lambda runs, not when it is built, so the
                // check sees the current driving mode even though the lambda is not keyed on it.
                val musicValue = remember(musicVisibleDelegate) {
                    // Music player can't be opened while driving mode is on
                    { if (!drivingModeDelegate.value) musicVisibleDelegate.value = true }
                }
                val onMusic = musicValue as Function0<Unit>

                // Locking clears the unlocked flag. The lambda is keyed on the delegate, so a new
                // state object yields a new lambda that writes to it.
                val lockValue = remember(unlockedDelegate) {
                    { unlockedDelegate.value = false }
                }
                val onLock = lockValue as Function0<Unit>

                val settingsValue = remember {
                    { settingsVisibleDelegate.value = true }
                }
                val onSettings = settingsValue as Function0<Unit>

                // The arguments are positional, so their order must match DashboardScreen's
                // parameter list exactly. Two of them are adjacent Booleans that the compiler
                // would not catch if swapped.
                DashboardScreen(
                    ui,
                    vm,
                    musicVm,
                    showFmRadio,
                    showUserProfile,
                    drivingMode,
                    comfortableDashboardCards,
                    widgetVisibility,
                    onCustomize,
                    onMusic,
                    onLock,
                    onSettings,
                )
            }
            Screen.ORGANIZATIONS -> {
                // These fields are each read from stateDelegate.value separately. Within one
                // composition pass they come from the same state object.
                val organizationsLoading = stateDelegate.value.loading
                val connection = stateDelegate.value.connection
                val deviceConnectivity = stateDelegate.value.deviceConnectivity
                val userProfile = stateDelegate.value.userProfile
                val showUserProfile = showUserProfileDelegate.value

                // The back callback is an object built from vm. It is rebuilt only when a
                // different vm arrives. The cast requires CarAppOrganizationRef to be a () ->
                // Unit, otherwise it fails at runtime.
                val backValue = remember(vm) {
                    CarAppOrganizationRef(vm)
                }
                val onBack = backValue as Function0<Unit>

                val lockValue = remember(unlockedDelegate) {
                    { unlockedDelegate.value = false }
                }
                val onLock = lockValue as Function0<Unit>

                val settingsValue = remember {
                    { settingsVisibleDelegate.value = true }
                }
                val onSettings = settingsValue as Function0<Unit>

                // The first two arguments are fixed text, and the trailing null and false are
                // constants for this screen.
                CatalogScreen(
                    "\u0633\u0627\u0632\u0645\u0627\u0646\u200c\u0647\u0627\u06cc \u0645\u0646",
                    "\u0633\u0627\u0632\u0645\u0627\u0646 \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f",
                    organizationsLoading,
                    connection,
                    deviceConnectivity,
                    userProfile,
                    showUserProfile,
                    false,
                    onBack,
                    onLock,
                    onSettings,
                    null,
                    false,
                ) {
                    // The grid receives the State holder itself, not its current value.
                    OrganizationsGridContent(stateDelegate, vm)
                }
            }
            // DEPARTMENTS and PORTS render the same WideControlScreen call with the same
            // arguments, and targetScreen itself is not passed. Any difference between the two
            // screens has to come from ui or vm.
            Screen.DEPARTMENTS -> {
                val ui = stateDelegate.value
                val showUserProfile = showUserProfileDelegate.value

                val lockValue = remember(unlockedDelegate) {
                    { unlockedDelegate.value = false }
                }
                val onLock = lockValue as Function0<Unit>

                val settingsValue = remember {
                    { settingsVisibleDelegate.value = true }
                }
                val onSettings = settingsValue as Function0<Unit>

                WideControlScreen(
                    ui,
                    vm,
                    showUserProfile,
                    onLock,
                    onSettings,
                )
            }
            Screen.EVENTS -> {
                // The title is the selected organization's name. It falls back to the fixed text
                // when no organization is selected or its name is null. For example, if
                // selectedOrganization is null, the literal is shown.
                val eventsTitle = stateDelegate.value.selectedOrganization?.name
                    ?: "\u0631\u0648\u06cc\u062f\u0627\u062f\u0647\u0627"
                val eventsLoading = stateDelegate.value.loading
                val connection = stateDelegate.value.connection
                val deviceConnectivity = stateDelegate.value.deviceConnectivity
                val userProfile = stateDelegate.value.userProfile
                val showUserProfile = showUserProfileDelegate.value

                // Works like the organizations back callback: keyed on vm, and it must be castable
                // to () -> Unit.
                val backValue = remember(vm) {
                    CarAppEventsRef(vm)
                }
                val onBack = backValue as Function0<Unit>

                val lockValue = remember(unlockedDelegate) {
                    { unlockedDelegate.value = false }
                }
                val onLock = lockValue as Function0<Unit>

                val settingsValue = remember {
                    { settingsVisibleDelegate.value = true }
                }
                val onSettings = settingsValue as Function0<Unit>

                // Same layout as the ORGANIZATIONS branch. The events content is bound to vm and
                // stateDelegate, and the boolean passed after showUserProfile is true here
                // rather than false.
                CatalogScreen(
                    eventsTitle,
                    "\u0631\u0648\u06cc\u062f\u0627\u062f\u0647\u0627\u06cc \u0633\u0627\u0632\u0645\u0627\u0646",
                    eventsLoading,
                    connection,
                    deviceConnectivity,
                    userProfile,
                    showUserProfile,
                    true,
                    onBack,
                    onLock,
                    onSettings,
                    null,
                    false,
                ) {
                    // Unlike the grid content, this call takes vm first and the State holder
                    // second.
                    OrganizationEventsContent(vm, stateDelegate)
                }
            }
            // This branch is identical to the DEPARTMENTS branch.
            Screen.PORTS -> {
                val ui = stateDelegate.value
                val showUserProfile = showUserProfileDelegate.value

                val lockValue = remember(unlockedDelegate) {
                    { unlockedDelegate.value = false }
                }
                val onLock = lockValue as Function0<Unit>

                val settingsValue = remember {
                    { settingsVisibleDelegate.value = true }
                }
                val onSettings = settingsValue as Function0<Unit>

                WideControlScreen(
                    ui,
                    vm,
                    showUserProfile,
                    onLock,
                    onSettings,
                )
            }
        }
        // Closes the trace section opened before the when, after whichever branch was drawn.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
