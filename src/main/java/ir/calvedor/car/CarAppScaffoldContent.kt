/*
 * Draws the main head-unit screen inside the padding it is given: a tinted background, a widget
 * rail on wide screens, a connection bar above the main app content, and a stack of dialogs on
 * top. Each dialog is shown only when unlocked is true and its own MutableState flag or CarUiState
 * field asks for it. Callbacks either flip those flags or pass work to CarViewModel,
 * MusicPlayerViewModel, AppUpdateManager or HeadUnitSettings. Each settings toggle writes the new
 * value to both its MutableState and settings. Dialogs are emitted in a fixed order in one Box,
 * ending with the blocking loading dialog, so later ones are composed after earlier ones.
 */
package ir.calvedor.car

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds references to all state shared with its caller and implements a composable function of
 * PaddingValues, so an instance can be passed wherever such a content lambda is expected. It owns
 * no state of its own. Every flag it reads or writes is a MutableState or State from outside, so
 * changes made here show up wherever else those objects are used.
 */
internal class CarAppScaffoldContent(
    private val musicVm: MusicPlayerViewModel,
    private val musicVisible: MutableState<Boolean>,
    private val settings: HeadUnitSettings,
    private val speechRecognitionAvailable: Boolean,
    private val context: Context,
    private val scope: CoroutineScope,
    private val updateManager: AppUpdateManager,
    private val vm: CarViewModel,
    private val appLock: AppLockStore,
    private val unknownSourcesLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val welcomeVisible: MutableState<Boolean>,
    private val unlocked: MutableState<Boolean>,
    private val showWelcome: MutableState<Boolean>,
    private val drivingMode: MutableState<Boolean>,
    private val carUiState: State<CarUiState>,
    private val motionEffects: MutableState<Boolean>,
    private val showFmRadio: MutableState<Boolean>,
    private val showUserProfile: MutableState<Boolean>,
    private val comfortableDashboardCards: MutableState<Boolean>,
    private val dashboardWidgets: MutableState<DashboardWidgetVisibility>,
    private val customizeVisible: MutableState<Boolean>,
    private val settingsVisible: MutableState<Boolean>,
    private val showMusicDancer: MutableState<Boolean>,
    private val ambientMusic: MutableState<Boolean>,
    private val autoLaunch: MutableState<Boolean>,
    private val fullDashboardArtwork: MutableState<Boolean>,
    private val spokenFeedback: MutableState<Boolean>,
    private val showPersianVoiceButton: MutableState<Boolean>,
    private val themeMode: MutableState<ThemeMode>,
    private val accentTheme: MutableState<AccentTheme>,
    private val diagnosticsVisible: MutableState<Boolean>,
    private val usageVisible: MutableState<Boolean>,
    private val profilesVisible: MutableState<Boolean>,
    private val pinChangeVisible: MutableState<Boolean>,
    private val driverProfiles: MutableState<List<String>>,
    private val updateState: State<AppUpdateState>,
    private val pendingInstall: MutableState<AvailableUpdate?>,
) : @Composable (PaddingValues) -> Unit {
    // Recomposes whenever any State read below changes, since all of them are read directly in
    // this body.
    @Composable
    override fun invoke(paddingValues: PaddingValues) {
        val background = MaterialTheme.colorScheme.background
        // Blends background 22% of the way toward primaryContainer, giving a gradient that runs
        // from background to this tint and back to background from top to bottom.
        val gradientMiddle = lerp(background, MaterialTheme.colorScheme.primaryContainer, 0.22f)
        Box(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
                .then(
                    if (LocalFullDashboardArtwork.current) {
                        Modifier
                    } else {
                        Modifier.background(Brush.verticalGradient(listOf(background, gradientMiddle, background)))
                    },
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // BoxWithConstraints is needed to read the available maxWidth, which decides below
            // whether the widget rail fits.
            BoxWithConstraints {
        // Converts the same 720 dp threshold to pixels for the child composables. At a density of
        // 2.0, 720 dp becomes 1440 px.
        val minHomeWidthPx = with(LocalDensity.current) { 720.dp.roundToPx() }
        val maxWidth = this.maxWidth
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.Top,
        ) {
            // The comparison is in dp, not pixels. At 800 dp wide the rail sits left of the main
            // column; at 600 dp only the column is drawn and takes the full width.
            if (maxWidth.value >= 720f) {
                DashboardWidgetRail(
                    vm = vm,
                    uiState = carUiState,
                    musicVm = musicVm,
                    widgets = dashboardWidgets.value,
                    showMusicPlayer = musicVisible,
                    showFmRadio = showFmRadio.value,
                    drivingMode = drivingMode.value,
                    modifier = Modifier
                        .padding(start = 12.dp, top = 8.dp, bottom = 12.dp)
                        .fillMaxHeight(),
                )
            }
            // weight(1f) gives the column all width left over after the rail, or the whole row
            // when there is no rail.
            Column(modifier = Modifier.weight(1f)) {
                // The voice button is offered only when all three conditions hold: the screen is
                // unlocked, the user enabled it, and speech recognition was reported available.
                // Turning the preference on alone is not enough.
                ConnectionSettingsBar(
                    uiState = carUiState,
                    vm = vm,
                    minHomeWidthPx = minHomeWidthPx,
                    showMusicPlayer = musicVisible,
                    drivingMode = drivingMode.value,
                    voiceButtonVisible = unlocked.value && showPersianVoiceButton.value && speechRecognitionAvailable,
                )
                // weight(1f) lets the app content fill the height left under the connection bar.
                Box(modifier = Modifier.weight(1f)) {
                    // CarBoxContent takes its arguments by position, so their order here must
                    // match its constructor parameters exactly.
                    HeadUnitApp(
                        uiState = carUiState,
                        vm = vm,
                        minHomeWidthPx = minHomeWidthPx,
                        comfortableDashboardCards = comfortableDashboardCards,
                        dashboardWidgets = dashboardWidgets,
                        content = CarBoxContent(
                            appLock, welcomeVisible, unlocked, vm, showWelcome, drivingMode, carUiState, motionEffects,
                            musicVm, musicVisible, showFmRadio, showUserProfile, comfortableDashboardCards, dashboardWidgets,
                            customizeVisible, settingsVisible,
                        ),
                    )
                }
            }
        }
            }
            // Every overlay from here down is composed only while unlocked is true, so none of
            // them appears before unlocking.
            if (unlocked.value) {
                // The error dialog follows CarUiState.error: it appears when a message is set, and
                // dismissing it calls the view model, which is expected to clear that field.
                // remember(vm) keeps the same callback across recompositions.
                carUiState.value.error?.let { message ->
                    ErrorDialog(
                        message = message,
                        onDismiss = remember(vm) { vm::dismissError },
                    )
                }
            }
            if (unlocked.value) {
                carUiState.value.commandResult?.let { result ->
                    CommandResultDialog(
                        result = result,
                        onDismiss = remember(vm) { vm::dismissCommandResult },
                    )
                }
            }
            if (unlocked.value) {
                carUiState.value.pendingSensitiveCommand?.let { command ->
                    val label = command.port.displayName.ifBlank { "پورت ${command.port.number}" }
                    // Cancelling and confirming both go back to the view model. The dialog
                    // receives appLock so it can check the PIN before confirming.
                    SensitiveCommandPinDialog(
                        portLabel = label,
                        appLock = appLock,
                        onDismiss = remember(vm) { vm::cancelSensitiveCommand },
                        onConfirm = remember(vm) { vm::authorizeSensitiveCommand },
                    )
                }
            }
            // The dancer and ambient modes are both turned off while driving mode is on, whatever
            // their own preferences say.
            if (unlocked.value && musicVisible.value) {
                FullScreenMusicPlayer(
                    vm = musicVm,
                    showDancer = showMusicDancer.value && !drivingMode.value,
                    ambientMode = ambientMusic.value && !drivingMode.value,
                    onOpenSettings = remember { { settingsVisible.value = true } },
                    onCollapse = remember(musicVisible) { { musicVisible.value = false } },
                )
            }
            if (unlocked.value && settingsVisible.value) {
                SettingsDialog(
                    autoLaunchOnLastApp = autoLaunch.value,
                    onAutoLaunchOnLastAppChange = remember(settings) { { enabled ->
                        autoLaunch.value = enabled
                        // Each toggle callback writes the in-memory state first, which triggers
                        // recomposition, and then writes settings, so both hold the same value.
                        settings.autoLaunch = enabled
                    } },
                    showUserProfile = showUserProfile.value,
                    onShowUserProfileChange = remember(settings) { { enabled ->
                        showUserProfile.value = enabled
                        settings.showUserProfile = enabled
                    } },
                    showMusicDancer = showMusicDancer.value,
                    onShowMusicDancerChange = remember(settings) { { enabled ->
                        showMusicDancer.value = enabled
                        settings.showMusicDancer = enabled
                    } },
                    showFmRadio = showFmRadio.value,
                    onShowFmRadioChange = remember(settings) { { enabled ->
                        showFmRadio.value = enabled
                        settings.showFmRadio = enabled
                    } },
                    fullDashboardArtwork = fullDashboardArtwork.value,
                    onFullDashboardArtworkChange = remember(settings) { { enabled ->
                        fullDashboardArtwork.value = enabled
                        settings.fullDashboardArtwork = enabled
                    } },
                    drivingMode = drivingMode.value,
                    onDrivingModeChange = remember(settings) { { enabled ->
                        drivingMode.value = enabled
                        settings.drivingMode = enabled
                    } },
                    spokenFeedback = spokenFeedback.value,
                    onSpokenFeedbackChange = remember(settings) { { enabled ->
                        spokenFeedback.value = enabled
                        settings.spokenFeedback = enabled
                    } },
                    showWelcome = showWelcome.value,
                    onShowWelcomeChange = remember(settings) { { enabled ->
                        showWelcome.value = enabled
                        settings.showWelcome = enabled
                    } },
                    ambientMusic = ambientMusic.value,
                    onAmbientMusicChange = remember(settings) { { enabled ->
                        ambientMusic.value = enabled
                        settings.ambientMusic = enabled
                    } },
                    motionEffects = motionEffects.value,
                    onMotionEffectsChange = remember(settings) { { enabled ->
                        motionEffects.value = enabled
                        settings.motionEffects = enabled
                    } },
                    showPersianVoiceButton = showPersianVoiceButton.value,
                    speechRecognitionAvailable = speechRecognitionAvailable,
                    onShowPersianVoiceButtonChange = remember(settings, context) { { enabled ->
                        if (!enabled) {
                            // Turning the button off always succeeds without any check.
                            showPersianVoiceButton.value = false
                            settings.showPersianVoiceButton = false
                        } else if (context.supportsPersianVoiceRecognition()) {
                            showPersianVoiceButton.value = true
                            settings.showPersianVoiceButton = true
                        } else {
                            // If support is missing, both the state and settings are forced back
                            // to false. A long toast tells the user the device has no Persian
                            // speech service and the button stays hidden.
                            showPersianVoiceButton.value = false
                            settings.showPersianVoiceButton = false
                            Toast.makeText(
                                context,
                                "این دستگاه سرویس تشخیص گفتار فارسی ندارد؛ دکمه مخفی باقی ماند",
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    } },
                    themeMode = themeMode.value,
                    onThemeModeChange = remember(settings) { { mode ->
                        themeMode.value = mode
                        settings.themeMode = mode
                    } },
                    accentTheme = accentTheme.value,
                    onAccentThemeChange = remember(settings) { { theme ->
                        accentTheme.value = theme
                        settings.accentTheme = theme
                    } },
                    onOpenDiagnostics = remember {
                        {
                            // Each navigation action closes settings before opening its target, so
                            // the settings dialog and the opened dialog are never shown together.
                            settingsVisible.value = false
                            diagnosticsVisible.value = true
                        }
                    },
                    onOpenUsage = remember {
                        {
                            settingsVisible.value = false
                            usageVisible.value = true
                        }
                    },
                    onOpenDashboardCustomize = remember {
                        { settingsVisible.value = false; customizeVisible.value = true }
                    },
                    onOpenDriverProfiles = remember {
                        {
                            settingsVisible.value = false
                            profilesVisible.value = true
                        }
                    },
                    onOpenPinChange = remember {
                        { settingsVisible.value = false; pinChangeVisible.value = true }
                    },
                    onCheckForUpdates = remember(scope, updateManager) { {
                        // The update check runs on the caller's coroutine scope after settings
                        // closes. Its outcome is shown by the update dialog below, which appears
                        // whenever updateState is not Idle.
                        settingsVisible.value = false
                        scope.launch { checkForAppUpdate(updateManager) }
                    } },
                    onLogout = remember(vm) { {
                        // Settings closes first, then the view model logs out.
                        settingsVisible.value = false
                        vm.logout()
                    } },
                    onClose = remember { { settingsVisible.value = false } },
                )
            }

            // Diagnostics shows a snapshot of the whole current CarUiState.
            if (unlocked.value && diagnosticsVisible.value) {
                DiagnosticsDialog(
                    state = carUiState.value,
                    onDismiss = remember { { diagnosticsVisible.value = false } },
                )
            }
            if (unlocked.value && usageVisible.value) {
                // Usage stats and command history both come from CarUiState, so they refresh as
                // the view model updates it.
                UsageStatsDialog(
                    stats = carUiState.value.usage,
                    onDismiss = remember { { usageVisible.value = false } },
                    history = carUiState.value.commandHistory,
                )
            }
            // The OTP dialog has no dismiss callback here. It shows while
            // CarUiState.organizationOtpVisible is true and gets the view model to act on input.
            if (unlocked.value && carUiState.value.organizationOtpVisible) {
                OrganizationOtpDialog(state = carUiState.value, vm = vm)
            }
            if (unlocked.value && customizeVisible.value) {
                // Reordering and the layout save go through the view model, but the card-size and
                // widget-visibility changes are written to settings as soon as they are made. The
                // dashboard order is saved only on Save, which then closes the dialog.
                DashboardCustomizeDialog(
                    items = carUiState.value.dashboardItems,
                    onReorder = remember(vm) { vm::moveDashboardFavorite },
                    comfortableCards = comfortableDashboardCards.value,
                    onComfortableCardsChange = remember(settings) { { enabled ->
                        comfortableDashboardCards.value = enabled
                        settings.comfortableDashboardCards = enabled
                    } },
                    widgets = dashboardWidgets.value,
                    onWidgetsChange = remember(settings) { { visibility ->
                        dashboardWidgets.value = visibility
                        settings.dashboardWidgets = visibility
                    } },
                    onSaveAndDismiss = remember(vm) { {
                        vm.saveDashboardLayout()
                        customizeVisible.value = false
                    } },
                )
            }
            if (unlocked.value && profilesVisible.value) {
                DriverProfilesDialog(
                    profiles = driverProfiles.value,
                    activeDriver = carUiState.value.activeDriver,
                    onSelect = remember(settings, vm) { { name ->
                        if (!driverProfiles.value.contains(name)) {
                            driverProfiles.value = driverProfiles.value + name
                            settings.driverProfiles = driverProfiles.value
                        }
                        vm.switchDriver(name)
                    } },
                    onDismiss = remember { { profilesVisible.value = false } },
                )
            }
            if (unlocked.value && pinChangeVisible.value) {
                PinChangeDialog(
                    appLock = appLock,
                    onDismiss = remember { { pinChangeVisible.value = false } },
                )
            }
            // The update dialog stays up for any state other than Idle. Retry starts the same
            // check as the settings action.
            if (unlocked.value && updateState.value != AppUpdateState.Idle) {
                UpdateDialog(
                    state = updateState.value,
                    onRetry = remember(scope, updateManager) { { scope.launch { checkForAppUpdate(updateManager) } } },
                    onIgnore = remember(updateManager) { IgnoreUpdateReference(updateManager)::invoke },
                    onDismiss = remember(updateManager) { DismissStatusReference(updateManager)::invoke },
                    onInstall = remember(updateManager, unknownSourcesLauncher) { { update ->
                        if (updateManager.canInstallPackages()) {
                            updateManager.install(update)
                        } else {
                            // Otherwise the update is stored in pendingInstall before the system
                            // unknown-sources screen opens, so the chosen update is still held
                            // when the launcher's result comes back.
                            pendingInstall.value = update
                            unknownSourcesLauncher.launch(updateManager.unknownSourcesIntent())
                        }
                    } },
                )
            }
            // A command counts as pending only while port ids are waiting and no result exists
            // yet. Once a result arrives, the result dialog replaces the loading dialog.
            val hasPendingCommand = carUiState.value.pendingPortIds.isNotEmpty() && carUiState.value.commandResult == null
            // The loading dialog is not shown while the welcome screen is visible. Otherwise it
            // appears for general loading or a pending command.
            if (unlocked.value && !welcomeVisible.value && (carUiState.value.loading || hasPendingCommand)) {
                // Cases are checked in order, so session validation wins over everything else and
                // uses its own status text, or a Persian fallback when that text is null. For
                // example, loading on Screen.PORTS with no validation and no pending command shows
                // the ports message, and any screen not listed gets the dashboard message.
                val loadingMessage = when {
                    carUiState.value.validatingSession -> carUiState.value.sessionValidationStatus
                        ?: "اعتبار توکن و وضعیت نشست شما از طریق سرور در حال بررسی است…"
                    hasPendingCommand -> "در حال آماده‌سازی ارتباط و ارسال فرمان…"
                    carUiState.value.screen == Screen.LOGIN -> "در حال ورود و دریافت اطلاعات…"
                    carUiState.value.screen == Screen.ORGANIZATIONS -> "در حال دریافت سازمان‌ها…"
                    carUiState.value.screen == Screen.DEPARTMENTS -> "در حال دریافت واحدها…"
                    carUiState.value.screen == Screen.PORTS -> "در حال دریافت پورت‌ها…"
                    carUiState.value.screen == Screen.EVENTS -> "در حال دریافت رویدادها…"
                    else -> "در حال آماده‌سازی داشبورد…"
                }
                // The title changes only for session validation. All other cases share a generic
                // please-wait title.
                BlockingLoadingDialog(
                    message = loadingMessage,
                    title = if (carUiState.value.validatingSession) "در حال اعتبارسنجی حساب" else "لطفاً منتظر بمانید",
                )
            }
        }
    }
}
