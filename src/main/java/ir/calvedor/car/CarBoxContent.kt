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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp

/**
 * Content of a BoxWithConstraints that shows exactly one of three views: the PIN screen while
 * locked, then the welcome overlay, then the animated main pages.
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
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
    override fun invoke(
        value: BoxWithConstraintsScope,
        composer: Composer,
        changed: Int
    ) {
        // Bits 1-2 of changed describe value. When they are zero, the composer is asked directly:
        // 4 means changed, 2 means unchanged.
        var dirty = changed
        if ((dirty and 6) == 0) {
            dirty =
                dirty or (if (composer.changed(value)) 4 else 2)
        }
        // The whole group is reused only when the scope is reported unchanged and the composer
        // allows skipping.
        if ((dirty and 19) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1083146300,
                    dirty,
                    -1,
                    "ir.calvedor.car.CarApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:435)"
                )
            }
            // Wide layout from 720dp upwards
            val wide = value.maxWidth >= 720.dp
            // Locking takes priority over everything, so the welcome flag is ignored until the PIN
            // is accepted.
            if (!`CarApp$lambda$19`(this.unlocked)) {
                composer.startReplaceGroup(1403373902)
                val store = this.appLock
                // The unlock callback is rebuilt only when welcomeVisible, unlocked or vm changes.
                // showWelcome and drivingMode are read when it runs, so they need no key.
                composer.startReplaceGroup(1403374677)
                val invalid =
                    (composer.changed(this.welcomeVisible) or composer.changed(this.unlocked) or composer
                        .changedInstance(this.vm))
                var remembered = composer.rememberedValue()
                if (invalid || remembered === Composer.Companion.Empty) {
                    val onUnlocked: Any =
                        object : Function0<Unit> {
                            override fun invoke() {
                                // The welcome overlay is decided at unlock time: it shows only if
                                // enabled and not in driving mode. The view model is notified
                                // after both flags are set.
                                `CarApp$lambda$74`(
                                    welcomeVisible,
                                    `CarApp$lambda$63`(showWelcome) && !`CarApp$lambda$47`(drivingMode)
                                )
                                unlocked.value = true
                                vm.onPinUnlocked()
                            }
                        }
                    composer.updateRememberedValue(onUnlocked)
                    remembered = onUnlocked
                }
                composer.endReplaceGroup()
                PinScreen(
                    wide,
                    store,
                    remembered as Function0<Unit>,
                    composer,
                    0
                )
                composer.endReplaceGroup()
            } else if (`CarApp$lambda$73`(welcomeVisible)) {
                composer.startReplaceGroup(1403382246)
                val state = `CarApp$lambda$3`(carState)
                composer.startReplaceGroup(1403382928)
                // Dismissing only clears welcomeVisible, so that flag is the only key.
                val invalid = composer.changed(welcomeVisible)
                var remembered = composer.rememberedValue()
                if (invalid || remembered === Composer.Companion.Empty) {
                    val onDismiss = object : Function0<Unit> {
                        override fun invoke() {
                            `CarApp$lambda$74`(welcomeVisible, false)
                        }
                    }
                    composer.updateRememberedValue(onDismiss)
                    remembered = onDismiss
                }
                composer.endReplaceGroup()
                WelcomeOverlay(
                    state,
                    remembered as Function0<Unit>,
                    composer,
                    0
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1403387678)
                val screen =
                    `CarApp$lambda$3`(carState).screen
                composer.startReplaceGroup(1403388802)
                // Remembered once with no keys. motionEffects and drivingMode are read on every
                // transition, so toggling them affects the next screen change without a rebuild.
                var remembered = composer.rememberedValue()
                if (remembered === Composer.Companion.Empty) {
                    remembered = { _: AnimatedContentTransitionScope<Screen> ->
                        if (`CarApp$lambda$69`(motionEffects) && !`CarApp$lambda$47`(drivingMode)) {
                            (slideInHorizontally(tween(260)) { it / 8 } + fadeIn(tween(220))) togetherWith
                                (slideOutHorizontally(tween(220)) { -it / 10 } + fadeOut(tween(180)))
                        } else {
                            // Instant switch while motion effects are off or in driving mode
                            fadeIn(tween(0)) togetherWith fadeOut(tween(0))
                        }
                    }
                    composer.updateRememberedValue(remembered)
                }
                composer.endReplaceGroup()
                // The pages animate on carState's screen value. "main-pages" labels this
                // transition in animation tooling.
                AnimatedContent(
                    screen,
                    null,
                    remembered as Function1<AnimatedContentTransitionScope<Screen>, ContentTransform>,
                    null,
                    "main-pages",
                    null,
                    rememberComposableLambda(
                        1322396709,
                        true,
                        CarAppPages(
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
                        ),
                        composer,
                        54
                    ),
                    composer,
                    1597824,
                    42
                )
                composer.endReplaceGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
