/*
 * Builds the body of the settings dialog: a menu of six settings categories and, next to it or
 * below it, the controls for whichever category is chosen. The class holds the current setting
 * values, the callbacks that change them and two shared MutableState holders. Calling invoke reads
 * the available width and picks one of two layouts, each reusing the same menu and content
 * lambdas. The menu buttons write to selectedCategory, and the same holder is handed on to
 * SettingsCategoryContent together with every value and callback.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The plain Boolean, ThemeMode and AccentTheme fields are read-only, so a change made through a
 * callback shows up here only when a new instance is built with the new value. selectedCategory
 * and soundResults are MutableState holders shared with the caller, so writes to them are seen on
 * both sides.
 */
internal class SettingsDialogBody(
    private val selectedCategory: MutableState<SettingsCategory>,
    private val drivingMode: Boolean,
    private val changeDrivingMode: (Boolean) -> Unit,
    private val autoLaunch: Boolean,
    private val changeAutoLaunch: (Boolean) -> Unit,
    private val showWelcome: Boolean,
    private val changeShowWelcome: (Boolean) -> Unit,
    private val fullDashboardArtwork: Boolean,
    private val changeFullDashboardArtwork: (Boolean) -> Unit,
    private val showUserProfile: Boolean,
    private val changeUserProfile: (Boolean) -> Unit,
    private val motionEffects: Boolean,
    private val changeMotionEffects: (Boolean) -> Unit,
    private val customizeDashboard: () -> Unit,
    private val showFmRadio: Boolean,
    private val changeFmRadio: (Boolean) -> Unit,
    private val showMusicDancer: Boolean,
    private val changeMusicDancer: (Boolean) -> Unit,
    private val ambientMusic: Boolean,
    private val changeAmbientMusic: (Boolean) -> Unit,
    private val speechRecognitionAvailable: Boolean,
    private val showPersianVoiceButton: Boolean,
    private val changePersianVoiceButton: (Boolean) -> Unit,
    private val spokenFeedback: Boolean,
    private val changeSpokenFeedback: (Boolean) -> Unit,
    private val manageProfiles: () -> Unit,
    private val changePin: () -> Unit,
    private val logout: () -> Unit,
    private val openDiagnostics: () -> Unit,
    private val openUsage: () -> Unit,
    private val checkUpdate: () -> Unit,
    private val themeMode: ThemeMode,
    private val changeThemeMode: (ThemeMode) -> Unit,
    private val accentTheme: AccentTheme,
    private val changeAccentTheme: (AccentTheme) -> Unit,
    private val soundResults: MutableState<Boolean>,
) {
    // Marked operator so an instance can be called like a function. It needs a
    // BoxWithConstraintsScope only to read maxWidth, so it must be called from inside a
    // BoxWithConstraints.
    @Composable
    operator fun invoke(
        constraints: BoxWithConstraintsScope,
    ) {
        // Wide screens show the category menu beside the content, narrow ones stack them.
        val tablet = constraints.maxWidth >= 700.dp
        // Kept as a composable lambda so the Row and Column branches below render the same menu.
        // It captures tablet, which sets both its size and the compact style of its buttons.
        val categoryMenu =
            @Composable {
                // In the side-by-side layout the menu is a fixed 220.dp wide strip of full height.
                // When stacked, it spans the full width and takes only the height its buttons
                // need.
                val modifier =
                    if (tablet) Modifier
                        .fillMaxHeight()
                        .width(220.dp) else Modifier.fillMaxWidth()
                // carPanel is given a zero-radius RoundedCornerShape, so the menu panel has square
                // corners. The 10.dp spacing separates the buttons.
                Column(
                    modifier.carPanel(RoundedCornerShape(0.dp)).padding(12.dp),
                    Arrangement.spacedBy(10.dp),
                ) {
                    // selected compares the shared state with this category during composition, so
                    // a click that writes the state recomposes the menu and moves the highlight.
                    // Buttons are compact whenever the layout is not the wide one.
                    SettingsCategoryButton(
                        icon = SettingsCategory.GENERAL.icon, title = SettingsCategory.GENERAL.title, selected = selectedCategory.value == SettingsCategory.GENERAL,
                        compact = !tablet, modifier = Modifier.fillMaxWidth(), onClick = {
                            selectedCategory.value = SettingsCategory.GENERAL
                        })
                    SettingsCategoryButton(
                        icon = SettingsCategory.DISPLAY.icon, title = SettingsCategory.DISPLAY.title, selected = selectedCategory.value == SettingsCategory.DISPLAY,
                        compact = !tablet, modifier = Modifier.fillMaxWidth(), onClick = {
                            selectedCategory.value = SettingsCategory.DISPLAY
                        })
                    SettingsCategoryButton(
                        icon = SettingsCategory.MEDIA.icon, title = SettingsCategory.MEDIA.title, selected = selectedCategory.value == SettingsCategory.MEDIA,
                        compact = !tablet, modifier = Modifier.fillMaxWidth(), onClick = {
                            selectedCategory.value = SettingsCategory.MEDIA
                        })
                    SettingsCategoryButton(
                        icon = SettingsCategory.SOUND.icon, title = SettingsCategory.SOUND.title, selected = selectedCategory.value == SettingsCategory.SOUND,
                        compact = !tablet, modifier = Modifier.fillMaxWidth(), onClick = {
                            selectedCategory.value = SettingsCategory.SOUND
                        })
                    SettingsCategoryButton(
                        icon = SettingsCategory.ACCOUNT.icon, title = SettingsCategory.ACCOUNT.title, selected = selectedCategory.value == SettingsCategory.ACCOUNT,
                        compact = !tablet, modifier = Modifier.fillMaxWidth(), onClick = {
                            selectedCategory.value = SettingsCategory.ACCOUNT
                        })
                    // The buttons are listed by hand in a fixed order. A SettingsCategory value
                    // without a button here cannot be chosen from this menu.
                    SettingsCategoryButton(
                        icon = SettingsCategory.SYSTEM.icon, title = SettingsCategory.SYSTEM.title, selected = selectedCategory.value == SettingsCategory.SYSTEM,
                        compact = !tablet, modifier = Modifier.fillMaxWidth(), onClick = {
                            selectedCategory.value = SettingsCategory.SYSTEM
                        })
                }
            }
        // Pads the content 16.dp on the sides and 10.dp vertically and pins it to the top-start
        // corner, so a short category does not float in the middle.
        val categoryContent =
            @Composable {
                Box(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Every argument is positional, so this list must follow the parameter order
                    // of SettingsCategoryContent exactly. Swapping two neighbouring Boolean values
                    // or two (Boolean) -> Unit callbacks would still compile, but it would wire a
                    // switch to the wrong setting.
                    SettingsCategoryContent(
                        selectedCategory,
                        drivingMode,
                        changeDrivingMode,
                        autoLaunch,
                        changeAutoLaunch,
                        showWelcome,
                        changeShowWelcome,
                        fullDashboardArtwork,
                        changeFullDashboardArtwork,
                        showUserProfile,
                        changeUserProfile,
                        motionEffects,
                        changeMotionEffects,
                        customizeDashboard,
                        showFmRadio,
                        changeFmRadio,
                        showMusicDancer,
                        changeMusicDancer,
                        ambientMusic,
                        changeAmbientMusic,
                        speechRecognitionAvailable,
                        showPersianVoiceButton,
                        changePersianVoiceButton,
                        spokenFeedback,
                        changeSpokenFeedback,
                        manageProfiles,
                        changePin,
                        logout,
                        openDiagnostics,
                        openUsage,
                        checkUpdate,
                        themeMode,
                        changeThemeMode,
                        accentTheme,
                        changeAccentTheme,
                        soundResults,
                    ).invoke()
                }
            }
        // The Row has three children: menu, divider and content box, with a 16.dp gap between each.
        // The content box takes the width that remains. For example, at a 900.dp maximum width:
        // 900 − 220 − 2 × 16 − 1 (divider) ≈ 647.dp for the content.
        if (tablet) {
            Row(
                Modifier.fillMaxSize(), Arrangement.spacedBy(16.dp), Alignment.Top
            ) {
                categoryMenu()
                VerticalDivider()
                // weight(1f) gives the content box whatever width is left after the menu, the
                // divider and the gaps.
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    categoryContent()
                }
            }
        } else {
            // The narrow layout stacks the same three parts vertically with a tighter 8.dp gap.
            Column(
                Modifier.fillMaxSize(), Arrangement.spacedBy(8.dp), Alignment.Start
            ) {
                categoryMenu()
                HorizontalDivider()
                // Here weight(1f) gives the content the height left after the full-width menu of
                // six buttons and the divider, so on a short screen the content area shrinks.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    categoryContent()
                }
            }
        }
    }
}
