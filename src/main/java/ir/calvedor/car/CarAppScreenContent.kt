package ir.calvedor.car

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.reflect.KFunction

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
) : Function4<AnimatedContentScope, Screen, Composer, Int, Unit> {
    /**
     * The casts below hold only because each slot read inside a group is the value that was stored
     * there by the same group on an earlier pass.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: AnimatedContentScope, targetScreen: Screen, composer: Composer, changed: Int) {
        if (isTraceInProgress()) {
            // Paired with traceEventEnd at the bottom, which runs only if tracing is still on; no
            // branch returns early, so every start reaches that check.
            traceEventStart(1322396709, changed, -1, "ir.calvedor.car.CarApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:448)")
        }
        // Each branch opens exactly one replace group with its own key and closes it before
        // leaving. A different key per screen keeps values remembered for one screen from being
        // reused by another when the target changes.
        when (targetScreen) {
            Screen.LOGIN -> {
                composer.startReplaceGroup(-657658511)
                LoginScreen(stateDelegate.value, vm, wide, composer, 0)
                composer.endReplaceGroup()
            }
            Screen.DASHBOARD -> {
                composer.startReplaceGroup(-657655831)
                // Reading each .value here, inside composition, makes this branch recompose when
                // any of these states change.
                val ui = stateDelegate.value
                val showFmRadio = showFmRadioDelegate.value
                val showUserProfile = showUserProfileDelegate.value
                val drivingMode = drivingModeDelegate.value
                val comfortableDashboardCards = comfortableDashboardCardsDelegate.value
                val widgetVisibility = dashboardWidgetsDelegate.value

                composer.startReplaceGroup(-657652080)
                var customizeValue = composer.rememberedValue()
                // Remembered once and never keyed, so the same lambda instance is handed to
                // DashboardScreen on every recomposition. It writes through the delegate held by
                // this object.
                if (customizeValue == Composer.Empty) {
                    customizeValue = { customizeVisibleDelegate.value = true }
                    composer.updateRememberedValue(customizeValue)
                }
                val onCustomize = customizeValue as Function0<Unit>
                composer.endReplaceGroup()

                composer.startReplaceGroup(-657651138)
                // The lambda is rebuilt only when a different musicVisibleDelegate instance
                // arrives, so it always writes to the state object currently in use.
                val musicChanged = composer.changed(musicVisibleDelegate)
                var musicValue = composer.rememberedValue()
                // drivingModeDelegate is read when the lambda runs, not when it is built, so the
                // check sees the current driving mode even though the lambda is not keyed on it.
                if (musicChanged || musicValue == Composer.Empty) {
                    // Music player can't be opened while driving mode is on
                    musicValue = { if (!drivingModeDelegate.value) musicVisibleDelegate.value = true }
                    composer.updateRememberedValue(musicValue)
                }
                val onMusic = musicValue as Function0<Unit>
                composer.endReplaceGroup()

                composer.startReplaceGroup(-657649783)
                val unlockChanged = composer.changed(unlockedDelegate)
                var unlockValue = composer.rememberedValue()
                if (unlockChanged || unlockValue == Composer.Empty) {
                    // Sets unlockedDelegate to false. The same callback is built in every branch
                    // except LOGIN, each time in its own group.
                    unlockValue = { unlockedDelegate.value = false }
                    composer.updateRememberedValue(unlockValue)
                }
                val onUnlock = unlockValue as Function0<Unit>
                composer.endReplaceGroup()

                composer.startReplaceGroup(-657649073)
                var settingsValue = composer.rememberedValue()
                if (settingsValue == Composer.Empty) {
                    settingsValue = { settingsVisibleDelegate.value = true }
                    composer.updateRememberedValue(settingsValue)
                }
                val onSettings = settingsValue as Function0<Unit>
                composer.endReplaceGroup()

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
                    onUnlock,
                    onSettings,
                    composer, 100663296, 48)
                composer.endReplaceGroup()
            }
            Screen.ORGANIZATIONS -> {
                composer.startReplaceGroup(-657646008)
                // Each read goes through stateDelegate.value. Within one composition pass they all
                // see the same snapshot, so the four fields are consistent with each other.
                val organizationsLoading = stateDelegate.value.loading
                val connection = stateDelegate.value.connection
                val deviceConnectivity = stateDelegate.value.deviceConnectivity
                val userProfile = stateDelegate.value.userProfile
                val isUserMenuExpanded = showUserProfileDelegate.value

                composer.startReplaceGroup(-657641507)
                // The reference is bound to vm, so it is rebuilt whenever a different vm instance
                // is passed in, and reused otherwise.
                val vmChanged = composer.changedInstance(vm)
                var selectValue = composer.rememberedValue()
                if (vmChanged || selectValue == Composer.Empty) {
                    selectValue = CarAppOrganizationRef(vm)
                    composer.updateRememberedValue(selectValue)
                }
                val selectFunction = selectValue as KFunction<*>
                composer.endReplaceGroup()
                // This cast succeeds only if the remembered object is also a Function0. Any other
                // type throws ClassCastException during composition.
                val onSelect = selectFunction as Function0<Unit>

                composer.startReplaceGroup(-657641175)
                val unlockChanged = composer.changed(unlockedDelegate)
                var unlockValue = composer.rememberedValue()
                if (unlockChanged || unlockValue == Composer.Empty) {
                    unlockValue = { unlockedDelegate.value = false }
                    composer.updateRememberedValue(unlockValue)
                }
                val onUnlock = unlockValue as Function0<Unit>
                composer.endReplaceGroup()

                composer.startReplaceGroup(-657640465)
                var settingsValue = composer.rememberedValue()
                if (settingsValue == Composer.Empty) {
                    settingsValue = { settingsVisibleDelegate.value = true }
                    composer.updateRememberedValue(settingsValue)
                }
                val onSettings = settingsValue as Function0<Unit>
                composer.endReplaceGroup()

                // rememberComposableLambda keeps one lambda instance per key across recompositions
                // and refreshes its body, so CatalogScreen does not see a new content parameter on
                // every pass.
                CatalogScreen(
                    "\u0633\u0627\u0632\u0645\u0627\u0646\u200c\u0647\u0627\u06cc \u0645\u0646",
                    "\u0633\u0627\u0632\u0645\u0627\u0646 \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f",
                    organizationsLoading,
                    connection,
                    deviceConnectivity,
                    userProfile,
                    isUserMenuExpanded,
                    false,
                    onSelect,
                    onUnlock,
                    onSettings,
                    null,
                    false,
                    rememberComposableLambda(-2012510459, true,
                        CarAppOrganizationsContent(stateDelegate, vm), composer, 54) as Function2<Composer, Int, Unit>,
                    composer, 12582966, 3078, 6144)
                composer.endReplaceGroup()
            }
            Screen.DEPARTMENTS -> {
                composer.startReplaceGroup(-657626828)
                val ui = stateDelegate.value
                val isUserMenuExpanded = showUserProfileDelegate.value

                composer.startReplaceGroup(-657625431)
                val unlockChanged = composer.changed(unlockedDelegate)
                var unlockValue = composer.rememberedValue()
                if (unlockChanged || unlockValue == Composer.Empty) {
                    unlockValue = { unlockedDelegate.value = false }
                    composer.updateRememberedValue(unlockValue)
                }
                val onUnlock = unlockValue as Function0<Unit>
                composer.endReplaceGroup()

                composer.startReplaceGroup(-657624721)
                var settingsValue = composer.rememberedValue()
                if (settingsValue == Composer.Empty) {
                    settingsValue = { settingsVisibleDelegate.value = true }
                    composer.updateRememberedValue(settingsValue)
                }
                val onSettings = settingsValue as Function0<Unit>
                composer.endReplaceGroup()

                // DEPARTMENTS and PORTS render the same WideControlScreen. Their separate group
                // keys still keep any state remembered inside it apart for the two screens.
                WideControlScreen(
                    ui,
                    vm,
                    isUserMenuExpanded,
                    onUnlock,
                    onSettings,
                    composer, 24576)
                composer.endReplaceGroup()
            }
            Screen.EVENTS -> {
                composer.startReplaceGroup(-657621331)
                // Falls back to the fixed title when no organization is selected or its name is
                // null.
                val eventsTitle = stateDelegate.value.selectedOrganization?.name
                    ?: "\u0631\u0648\u06cc\u062f\u0627\u062f\u0647\u0627"
                val eventsLoading = stateDelegate.value.loading
                val connection2 = stateDelegate.value.connection
                val deviceConnectivity2 = stateDelegate.value.deviceConnectivity
                val userProfile2 = stateDelegate.value.userProfile
                val isUserMenuExpanded2 = showUserProfileDelegate.value

                composer.startReplaceGroup(-657616547)
                val vmChanged = composer.changedInstance(vm)
                var selectValue = composer.rememberedValue()
                if (vmChanged || selectValue == Composer.Empty) {
                    selectValue = CarAppEventsRef(vm)
                    composer.updateRememberedValue(selectValue)
                }
                val selectFunction = selectValue as KFunction<*>
                composer.endReplaceGroup()
                val onSelect2 = selectFunction as Function0<Unit>

                composer.startReplaceGroup(-657616215)
                val unlockChanged = composer.changed(unlockedDelegate)
                var unlockValue = composer.rememberedValue()
                if (unlockChanged || unlockValue == Composer.Empty) {
                    unlockValue = { unlockedDelegate.value = false }
                    composer.updateRememberedValue(unlockValue)
                }
                val onUnlock = unlockValue as Function0<Unit>
                composer.endReplaceGroup()

                composer.startReplaceGroup(-657615505)
                var settingsValue = composer.rememberedValue()
                if (settingsValue == Composer.Empty) {
                    settingsValue = { settingsVisibleDelegate.value = true }
                    composer.updateRememberedValue(settingsValue)
                }
                val onSettings = settingsValue as Function0<Unit>
                composer.endReplaceGroup()

                // Same layout as the ORGANIZATIONS branch. The events content is bound to vm and
                // stateDelegate, and the boolean passed after isUserMenuExpanded2 is true here
                // rather than false.
                CatalogScreen(
                    eventsTitle,
                    "\u0631\u0648\u06cc\u062f\u0627\u062f\u0647\u0627\u06cc \u0633\u0627\u0632\u0645\u0627\u0646",
                    eventsLoading,
                    connection2,
                    deviceConnectivity2,
                    userProfile2,
                    isUserMenuExpanded2,
                    true,
                    onSelect2,
                    onUnlock,
                    onSettings,
                    null,
                    false,
                    rememberComposableLambda(-2092449085, true,
                        CarAppEventsContent(vm, stateDelegate), composer, 54) as Function2<Composer, Int, Unit>,
                    composer, 12582960, 3078, 6144)
                composer.endReplaceGroup()
            }
            Screen.PORTS -> {
                composer.startReplaceGroup(-657586316)
                val ui = stateDelegate.value
                val isUserMenuExpanded = showUserProfileDelegate.value

                composer.startReplaceGroup(-657584919)
                val unlockChanged = composer.changed(unlockedDelegate)
                var unlockValue = composer.rememberedValue()
                if (unlockChanged || unlockValue == Composer.Empty) {
                    unlockValue = { unlockedDelegate.value = false }
                    composer.updateRememberedValue(unlockValue)
                }
                val onUnlock = unlockValue as Function0<Unit>
                composer.endReplaceGroup()

                composer.startReplaceGroup(-657584209)
                var settingsValue = composer.rememberedValue()
                if (settingsValue == Composer.Empty) {
                    settingsValue = { settingsVisibleDelegate.value = true }
                    composer.updateRememberedValue(settingsValue)
                }
                val onSettings = settingsValue as Function0<Unit>
                composer.endReplaceGroup()

                WideControlScreen(
                    ui,
                    vm,
                    isUserMenuExpanded,
                    onUnlock,
                    onSettings,
                    composer, 24576)
                composer.endReplaceGroup()
            }
        }
        // Checked again rather than cached, so the end event is emitted only while tracing is
        // active.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
