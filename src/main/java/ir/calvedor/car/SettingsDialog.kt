/*
 * Builds the near-full-screen settings dialog and passes every value and callback on to
 * SettingsDialogContent. It keeps only two pieces of UI state itself. Values come in as parameters
 * and changes go back out through the matching callbacks, so a toggle shows its new value only
 * after the caller recomposes this function with the updated argument. The chosen page and the
 * sound segment are remembered here. They survive recomposition while the dialog stays in
 * composition and reset once it leaves. Every way of closing ends in onClose.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * The head-unit settings dialog. The selected page and the sound page's segment live here for as
 * long as the dialog is shown; every setting itself is owned by the caller and changed only through
 * its callback. The actions (diagnostics, usage, dashboard customize, driver profiles, PIN change,
 * update check, logout) go straight to the caller's callbacks.
 */
@Composable
internal fun SettingsDialog(
    autoLaunchOnLastApp: Boolean,
    onAutoLaunchOnLastAppChange: (Boolean) -> Unit,
    showUserProfile: Boolean,
    onShowUserProfileChange: (Boolean) -> Unit,
    showMusicDancer: Boolean,
    onShowMusicDancerChange: (Boolean) -> Unit,
    showFmRadio: Boolean,
    onShowFmRadioChange: (Boolean) -> Unit,
    fullDashboardArtwork: Boolean,
    onFullDashboardArtworkChange: (Boolean) -> Unit,
    drivingMode: Boolean,
    onDrivingModeChange: (Boolean) -> Unit,
    spokenFeedback: Boolean,
    onSpokenFeedbackChange: (Boolean) -> Unit,
    showWelcome: Boolean,
    onShowWelcomeChange: (Boolean) -> Unit,
    ambientMusic: Boolean,
    onAmbientMusicChange: (Boolean) -> Unit,
    motionEffects: Boolean,
    onMotionEffectsChange: (Boolean) -> Unit,
    showPersianVoiceButton: Boolean,
    speechRecognitionAvailable: Boolean,
    onShowPersianVoiceButtonChange: (Boolean) -> Unit,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    accentTheme: AccentTheme,
    onAccentThemeChange: (AccentTheme) -> Unit,
    onOpenDiagnostics: () -> Unit,
    onOpenUsage: () -> Unit,
    onOpenDashboardCustomize: () -> Unit,
    onOpenDriverProfiles: () -> Unit,
    onOpenPinChange: () -> Unit,
    onCheckForUpdates: () -> Unit,
    onLogout: () -> Unit,
    onClose: () -> Unit,
) {
    // Remembered so the chosen page survives the recompositions that toggle callbacks cause in the
    // caller. It starts at GENERAL each time the dialog enters composition. The MutableState
    // itself is passed down, so the category buttons can write to it directly.
    val selectedCategory = remember { mutableStateOf(SettingsCategory.GENERAL) }
    // True selects the command result sounds half of the sound page and false the voice command
    // half, as soundResultsSegments shows. Like selectedCategory, it lasts only while the dialog
    // is composed.
    val soundResults = remember { mutableStateOf(true) }
    // Back and outside taps call onClose, but the dialog does not hide itself; it disappears only
    // when the caller stops composing it. Turning off the platform default width lets the
    // Surface's fractions below apply to the whole window width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Fills 94% of the width and 92% of the height. On a 1280×720dp window that is about
        // 1203×662dp, and the margin left around it is where an outside tap dismisses.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .fillMaxHeight(0.92f),
            shape = RoundedCornerShape(24.dp),
        ) {
            // Arguments are passed by name and renamed on the way, for example
            // onAutoLaunchOnLastAppChange becomes changeAutoLaunch. The two MutableState objects
            // go down as state rather than as values, so writes made inside reach the remembered
            // state here.
            SettingsDialogContent(
                dismiss = onClose,
                selectedCategory = selectedCategory,
                drivingMode = drivingMode,
                changeDrivingMode = onDrivingModeChange,
                autoLaunch = autoLaunchOnLastApp,
                changeAutoLaunch = onAutoLaunchOnLastAppChange,
                showWelcome = showWelcome,
                changeShowWelcome = onShowWelcomeChange,
                fullDashboardArtwork = fullDashboardArtwork,
                changeFullDashboardArtwork = onFullDashboardArtworkChange,
                showUserProfile = showUserProfile,
                changeUserProfile = onShowUserProfileChange,
                motionEffects = motionEffects,
                changeMotionEffects = onMotionEffectsChange,
                customizeDashboard = onOpenDashboardCustomize,
                showFmRadio = showFmRadio,
                changeFmRadio = onShowFmRadioChange,
                showMusicDancer = showMusicDancer,
                changeMusicDancer = onShowMusicDancerChange,
                ambientMusic = ambientMusic,
                changeAmbientMusic = onAmbientMusicChange,
                speechRecognitionAvailable = speechRecognitionAvailable,
                showPersianVoiceButton = showPersianVoiceButton,
                changePersianVoiceButton = onShowPersianVoiceButtonChange,
                spokenFeedback = spokenFeedback,
                changeSpokenFeedback = onSpokenFeedbackChange,
                manageProfiles = onOpenDriverProfiles,
                changePin = onOpenPinChange,
                logout = onLogout,
                openDiagnostics = onOpenDiagnostics,
                openUsage = onOpenUsage,
                checkUpdate = onCheckForUpdates,
                themeMode = themeMode,
                changeThemeMode = onThemeModeChange,
                accentTheme = accentTheme,
                changeAccentTheme = onAccentThemeChange,
                soundResults = soundResults,
            )
        }
    }
}
