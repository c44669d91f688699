package ir.calvedor.car

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.speech.tts.TextToSpeech
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Root of the app's UI. Holds the states backed by HeadUnitSettings (read once at start), the
 * lock, the welcome overlay, the dialogs' visibility flags and the update manager, and shows
 * CarAppScaffoldContent in a Scaffold themed by ThemeMode and AccentTheme.
 */
@Composable
internal fun CarApp(vm: CarViewModel, lock: AppLockStore, music: MusicPlayerViewModel) {
    val context = LocalContext.current
    val settings = remember { HeadUnitSettings(context) }
    val scope = rememberCoroutineScope()
    val carUiState = vm.getState().collectAsState()

    val showWelcome = remember { mutableStateOf(settings.showWelcome) }
    val drivingMode = remember { mutableStateOf(settings.drivingMode) }
    val motionEffects = remember { mutableStateOf(settings.motionEffects) }
    val showFmRadio = remember { mutableStateOf(settings.showFmRadio) }
    val showUserProfile = remember { mutableStateOf(settings.showUserProfile) }
    val comfortableDashboardCards = remember { mutableStateOf(settings.comfortableDashboardCards) }
    val dashboardWidgets = remember { mutableStateOf(settings.dashboardWidgets) }
    val showMusicDancer = remember { mutableStateOf(settings.showMusicDancer) }
    val ambientMusic = remember { mutableStateOf(settings.ambientMusic) }
    val autoLaunch = remember { mutableStateOf(settings.autoLaunch) }
    val fullDashboardArtwork = remember { mutableStateOf(settings.fullDashboardArtwork) }
    val spokenFeedback = remember { mutableStateOf(settings.spokenFeedback) }
    val showPersianVoiceButton = remember { mutableStateOf(settings.showPersianVoiceButton) }
    val themeMode = remember { mutableStateOf(settings.themeMode) }
    val accentTheme = remember { mutableStateOf(settings.accentTheme) }
    val driverProfiles = remember { mutableStateOf(settings.driverProfiles) }

    // The saved marker is the view model's, so the unlock survives an activity recreation but
    // never reaches a new process.
    val savedUnlock = rememberSaveable { mutableStateOf("") }
    val unlocked = remember { mutableStateOf(vm.pinUnlockSession.restore(savedUnlock.value)) }
    // Read here, not in the effect, so that unlocking recomposes and saves the marker.
    val isUnlocked = unlocked.value
    SideEffect { savedUnlock.value = vm.pinUnlockSession.save(isUnlocked) }
    val welcomeVisible = rememberSaveable { mutableStateOf(false) }

    val musicVisible = rememberSaveable { mutableStateOf(false) }
    val settingsVisible = rememberSaveable { mutableStateOf(false) }
    val customizeVisible = rememberSaveable { mutableStateOf(false) }
    val diagnosticsVisible = rememberSaveable { mutableStateOf(false) }
    val usageVisible = rememberSaveable { mutableStateOf(false) }
    val profilesVisible = rememberSaveable { mutableStateOf(false) }
    val pinChangeVisible = rememberSaveable { mutableStateOf(false) }

    val updateManager = remember { AppUpdateManager(context.applicationContext) }
    val updateState = updateManager.state.collectAsState()
    val pendingInstall = remember { mutableStateOf<AvailableUpdate?>(null) }
    // Back from the unknown-sources page, the update waiting for it is installed once allowed.
    val unknownSourcesLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val update = pendingInstall.value
        pendingInstall.value = null
        if (update != null && updateManager.canInstallPackages()) updateManager.install(update)
    }
    // Automatic check; its failures and ignored updates stay silent.
    LaunchedEffect(updateManager) { updateManager.check() }

    val speechRecognitionAvailable = remember { context.supportsPersianVoiceRecognition() }

    // The head unit's screen going off counts as the head unit powering off.
    DisposableEffect(context, vm) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                vm.onHeadUnitPoweredOff()
            }
        }
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(Intent.ACTION_SCREEN_OFF),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        onDispose { context.unregisterReceiver(receiver) }
    }

    // Spoken response: each final command result is announced in Persian.
    val textToSpeech = remember { mutableStateOf<TextToSpeech?>(null) }
    DisposableEffect(spokenFeedback.value) {
        val engine = if (spokenFeedback.value) TextToSpeech(context, null) else null
        textToSpeech.value = engine
        onDispose {
            engine?.shutdown()
            textToSpeech.value = null
        }
    }
    val commandResult = carUiState.value.commandResult
    LaunchedEffect(commandResult) {
        val result = commandResult ?: return@LaunchedEffect
        val text = spokenCommandResult(result) ?: return@LaunchedEffect
        if (spokenFeedback.value) {
            textToSpeech.value?.run {
                language = Locale("fa", "IR")
                speak(text, TextToSpeech.QUEUE_FLUSH, null, "command-${result.id}")
            }
        }
    }

    val dark = when (themeMode.value) {
        ThemeMode.AUTO -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    MaterialTheme(colorScheme = carColorScheme(accentTheme.value, dark)) {
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Rtl,
            LocalFullDashboardArtwork provides fullDashboardArtwork.value,
        ) {
            Scaffold(
                // The bottom bar with the music controls, once unlocked and past the sign-in page.
                bottomBar = {
                    if (unlocked.value && carUiState.value.screen != Screen.LOGIN) BoxWithConstraints {
                        with(AppNavigationBoxContent(
                            showFmRadio.value, carUiState.value.screen, vm::showDashboard, vm::showOrganizations,
                            music, { if (!drivingMode.value) musicVisible.value = true }, music.state.collectAsState(),
                        )) { Content() }
                    }
                },
            ) { padding ->
                CarAppScaffoldContent(
                    musicVm = music,
                    musicVisible = musicVisible,
                    settings = settings,
                    speechRecognitionAvailable = speechRecognitionAvailable,
                    context = context,
                    scope = scope,
                    updateManager = updateManager,
                    vm = vm,
                    appLock = lock,
                    unknownSourcesLauncher = unknownSourcesLauncher,
                    welcomeVisible = welcomeVisible,
                    unlocked = unlocked,
                    showWelcome = showWelcome,
                    drivingMode = drivingMode,
                    carUiState = carUiState,
                    motionEffects = motionEffects,
                    showFmRadio = showFmRadio,
                    showUserProfile = showUserProfile,
                    comfortableDashboardCards = comfortableDashboardCards,
                    dashboardWidgets = dashboardWidgets,
                    customizeVisible = customizeVisible,
                    settingsVisible = settingsVisible,
                    showMusicDancer = showMusicDancer,
                    ambientMusic = ambientMusic,
                    autoLaunch = autoLaunch,
                    fullDashboardArtwork = fullDashboardArtwork,
                    spokenFeedback = spokenFeedback,
                    showPersianVoiceButton = showPersianVoiceButton,
                    themeMode = themeMode,
                    accentTheme = accentTheme,
                    diagnosticsVisible = diagnosticsVisible,
                    usageVisible = usageVisible,
                    profilesVisible = profilesVisible,
                    pinChangeVisible = pinChangeVisible,
                    driverProfiles = driverProfiles,
                    updateState = updateState,
                    pendingInstall = pendingInstall,
                )(padding)
            }
        }
    }
}

/** The Persian sentence for a final command result; null while the command is still running. */
internal fun spokenCommandResult(result: CommandResult): String? = when (result.kind) {
    CommandResultKind.FIRMWARE_CONFIRMED -> "فرمان ${result.portName} با موفقیت اجرا شد"
    CommandResultKind.SEND_FAILED -> "ارسال فرمان ${result.portName} ناموفق بود"
    CommandResultKind.FIRMWARE_FAILED -> "اجرای فرمان ${result.portName} ناموفق بود"
    CommandResultKind.FIRMWARE_UNRESPONSIVE -> "نتیجه فرمان ${result.portName} نامشخص است"
    CommandResultKind.QUEUED, CommandResultKind.REQUEST_SENT -> null
}

/** One colour scheme per accent, light or dark; AMOLED is always dark on pure black. */
internal fun carColorScheme(accent: AccentTheme, dark: Boolean): ColorScheme {
    val (day, night) = when (accent) {
        AccentTheme.EMERALD, AccentTheme.AMOLED -> Color(0xFF12A886) to Color(0xFF55E2C0)
        AccentTheme.BLUE -> Color(0xFF1E6FD9) to Color(0xFF9CC3FF)
        AccentTheme.RED -> Color(0xFFC62828) to Color(0xFFFF8A80)
        AccentTheme.GOLD -> Color(0xFFB7860B) to Color(0xFFFFD54F)
    }
    return when {
        accent == AccentTheme.AMOLED -> darkColorScheme(
            primary = night,
            onPrimary = Color.Black,
            primaryContainer = lerp(Color.Black, night, 0.3f),
            background = Color.Black,
            surface = Color.Black,
            surfaceVariant = Color(0xFF121212),
        )
        dark -> darkColorScheme(
            primary = night,
            onPrimary = Color.Black,
            primaryContainer = lerp(Color.Black, night, 0.3f),
            secondary = night,
        )
        else -> lightColorScheme(
            primary = day,
            onPrimary = Color.White,
            primaryContainer = lerp(Color.White, day, 0.2f),
            secondary = day,
        )
    }
}
