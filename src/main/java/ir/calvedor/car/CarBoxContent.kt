/*
 * Chooses the app's top-level content from shared state: a PIN screen while locked, a welcome
 * overlay after unlocking, and otherwise the animated main pages. All state arrives as State
 * holders passed to the constructor. The callbacks write back into those same holders, so the next
 * recomposition picks the new branch. Unlock happens first, then the overlay is dismissed, then
 * the pages show.
 */
package ir.calvedor.car

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Keeps no state of its own. It only reads and writes holders owned by the caller.
 */
internal class CarBoxContent(
    private val appLock: AppLockStore,
    private val welcomeVisible: MutableState<Boolean>,
    private val unlocked: MutableState<Boolean>,
    private val vm: CarViewModel,
    private val showWelcome: MutableState<Boolean>,
    private val drivingMode: MutableState<Boolean>,
    private val carState: State<CarUiState>,
    private val motionEffects: MutableState<Boolean>,
    private val musicVm: MusicPlayerViewModel,
    private val musicVisible: MutableState<Boolean>,
    private val showFmRadio: MutableState<Boolean>,
    private val showUserProfile: MutableState<Boolean>,
    private val comfortableDashboardCards: MutableState<Boolean>,
    private val dashboardWidgets: MutableState<DashboardWidgetVisibility>,
    private val customizeVisible: MutableState<Boolean>,
    private val settingsVisible: MutableState<Boolean>,
) {
    /**
     * Branches are tested in a fixed order: locked, then welcome, then pages.
     */
    @Composable
    operator fun invoke(
        constraints: BoxWithConstraintsScope,
    ) {
        // Bits 1-2 of changed describe value. When they are zero, the composer is asked directly:
        // 4 means changed, 2 means unchanged.
        // The whole group is reused only when the scope is reported unchanged and the composer
        // allows skipping.
            // Wide layout from 720dp upwards
            val wide = constraints.maxWidth >= 720.dp
            if (!this.unlocked.value) {
                val store = this.appLock
                // Remembered so one callback object survives recompositions. It reads showWelcome
                // and drivingMode through value when it runs, so their current values apply
                // without being keys.
                val remembered = remember(this.welcomeVisible, this.unlocked, this.vm) {
                    val onUnlocked: Any =
                        object : Function0<Unit> {
                            override fun invoke() {
                                // Example: showWelcome true with drivingMode true gives false, so
                                // after the PIN the pages show at once. Only showWelcome true with
                                // drivingMode false shows the overlay.
                                welcomeVisible.value =
                                    showWelcome.value && !drivingMode.value
                                unlocked.value = true
                                // The view model is told only after both flags are set.
                                vm.onPinUnlocked()
                            }
                        }
                    onUnlocked
                }
                PinScreen(
                    wide,
                    store,
                    remembered as Function0<Unit>,
                )
            } else if (welcomeVisible.value) {
                val state = carState.value
                // Keyed on welcomeVisible, the only holder this callback writes.
                val remembered = remember(welcomeVisible) {
                    val onDismiss = object : Function0<Unit> {
                        override fun invoke() {
                            // Clearing the flag lets the next recomposition fall through to the
                            // pages branch.
                            welcomeVisible.value = false
                        }
                    }
                    onDismiss
                }
                WelcomeOverlay(
                    state,
                    remembered as Function0<Unit>,
                )
            } else {
                val screen =
                    carState.value.screen
                // Remembered without keys. The flags are read each time a transition is built, so
                // toggling them affects the next page change. Example with an 800px container: the
                // entering page starts 100px right (800/8), sliding for 260ms and fading in over
                // 220ms. The leaving page moves to -80px (-800/10) over 220ms and fades out in
                // 180ms.
                val remembered = remember {
                    { _: AnimatedContentTransitionScope<Screen> ->
                        if (motionEffects.value && !drivingMode.value) {
                            (slideInHorizontally(tween(260)) { it / 8 } + fadeIn(tween(220))) togetherWith
                                (slideOutHorizontally(tween(220)) { -it / 10 } + fadeOut(tween(180)))
                        } else {
                            // Instant switch while motion effects are off or in driving mode
                            fadeIn(tween(0)) togetherWith fadeOut(tween(0))
                        }
                    }
                }
                // Rebuilt on each composition from the current width and holders. AnimatedContent
                // calls it for every screen it draws, including the outgoing one during a
                // transition.
                val pages =
                        CarAppScreenContent(
                            this.vm,
                            wide,
                            this.musicVm,
                            this.musicVisible,
                            this.unlocked,
                            this.carState,
                            this.showFmRadio,
                            this.showUserProfile,
                            this.drivingMode,
                            this.comfortableDashboardCards,
                            this.dashboardWidgets,
                            this.customizeVisible,
                            this.settingsVisible
                        )
                // The screen value is the target key, so a change of carState's screen starts a
                // transition using the spec above.
                AnimatedContent(
                    screen,
                    Modifier,
                    remembered as Function1<AnimatedContentTransitionScope<Screen>, ContentTransform>,
                    Alignment.TopStart,
                    "main-pages",
                ) { target -> pages(this, target) }
            }
    }
}
