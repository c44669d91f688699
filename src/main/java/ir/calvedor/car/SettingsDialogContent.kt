/*
 * Lays out the settings dialog's frame: a header row with a tinted settings icon, a bold title and
 * a text button wired to dismiss, then a divider, then a body area that fills the remaining
 * height. Every value, change callback and action lambda it receives is passed unchanged to
 * SettingsDialogBody, so this composable keeps no state of its own. Only selectedCategory and
 * soundResults arrive as MutableState, so the body can read and write them directly. Every other
 * setting is a plain value paired with a callback, and the caller must feed the new value back in
 * for the change to show.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * speechRecognitionAvailable is the only Boolean here without a paired change callback, so the
 * body can read it but not change it. Adding a setting means adding it to this signature and to
 * the forwarding call below.
 */
@Composable
internal fun SettingsDialogContent(
    dismiss: () -> Unit,
    selectedCategory: MutableState<SettingsCategory>,
    drivingMode: Boolean,
    changeDrivingMode: (Boolean) -> Unit,
    autoLaunch: Boolean,
    changeAutoLaunch: (Boolean) -> Unit,
    showWelcome: Boolean,
    changeShowWelcome: (Boolean) -> Unit,
    fullDashboardArtwork: Boolean,
    changeFullDashboardArtwork: (Boolean) -> Unit,
    showUserProfile: Boolean,
    changeUserProfile: (Boolean) -> Unit,
    motionEffects: Boolean,
    changeMotionEffects: (Boolean) -> Unit,
    customizeDashboard: () -> Unit,
    showFmRadio: Boolean,
    changeFmRadio: (Boolean) -> Unit,
    showMusicDancer: Boolean,
    changeMusicDancer: (Boolean) -> Unit,
    ambientMusic: Boolean,
    changeAmbientMusic: (Boolean) -> Unit,
    speechRecognitionAvailable: Boolean,
    showPersianVoiceButton: Boolean,
    changePersianVoiceButton: (Boolean) -> Unit,
    spokenFeedback: Boolean,
    changeSpokenFeedback: (Boolean) -> Unit,
    manageProfiles: () -> Unit,
    changePin: () -> Unit,
    logout: () -> Unit,
    openDiagnostics: () -> Unit,
    openUsage: () -> Unit,
    checkUpdate: () -> Unit,
    themeMode: ThemeMode,
    changeThemeMode: (ThemeMode) -> Unit,
    accentTheme: AccentTheme,
    changeAccentTheme: (AccentTheme) -> Unit,
    soundResults: MutableState<Boolean>
) {
    // The body's weight(1f) only has leftover height to fill when the caller gives this Column a
    // bounded maximum height.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The null contentDescription marks the icon as decorative, leaving the title text to
            // describe the header.
            Icon(
                Icons.Rounded.Settings,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the title all the width left after the icon, the 10 dp spacer and
            // the button. A long title is squeezed instead of pushing the close button out of the
            // row.
            Text(
                "تنظیمات ضبط",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.titleLarge
            )
            // heightIn keeps the tap target at least 48 dp tall even though the label text is
            // shorter.
            TextButton(onClick = dismiss, modifier = Modifier.heightIn(min = 48.dp)) { Text("بستن") }
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        // weight(1f) hands the body the height left after the header and divider. For example, 500
        // dp of content height minus a 48 dp header and a divider taking 8 + 1 + 8 dp leaves 435
        // dp.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // The call returns a value that is invoked with this BoxWithConstraintsScope, so the
            // body can size itself from the measured maxWidth and maxHeight.
            SettingsDialogBody(
                selectedCategory = selectedCategory,
                drivingMode = drivingMode,
                changeDrivingMode = changeDrivingMode,
                autoLaunch = autoLaunch,
                changeAutoLaunch = changeAutoLaunch,
                showWelcome = showWelcome,
                changeShowWelcome = changeShowWelcome,
                fullDashboardArtwork = fullDashboardArtwork,
                changeFullDashboardArtwork = changeFullDashboardArtwork,
                showUserProfile = showUserProfile,
                changeUserProfile = changeUserProfile,
                motionEffects = motionEffects,
                changeMotionEffects = changeMotionEffects,
                customizeDashboard = customizeDashboard,
                showFmRadio = showFmRadio,
                changeFmRadio = changeFmRadio,
                showMusicDancer = showMusicDancer,
                changeMusicDancer = changeMusicDancer,
                ambientMusic = ambientMusic,
                changeAmbientMusic = changeAmbientMusic,
                speechRecognitionAvailable = speechRecognitionAvailable,
                showPersianVoiceButton = showPersianVoiceButton,
                changePersianVoiceButton = changePersianVoiceButton,
                spokenFeedback = spokenFeedback,
                changeSpokenFeedback = changeSpokenFeedback,
                manageProfiles = manageProfiles,
                changePin = changePin,
                logout = logout,
                openDiagnostics = openDiagnostics,
                openUsage = openUsage,
                checkUpdate = checkUpdate,
                themeMode = themeMode,
                changeThemeMode = changeThemeMode,
                accentTheme = accentTheme,
                changeAccentTheme = changeAccentTheme,
                soundResults = soundResults
            ).invoke(this)
        }
    }
}
