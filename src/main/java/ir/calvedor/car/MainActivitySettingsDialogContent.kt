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
 * Holds the dialog's current settings values and the callbacks that change them. The plain Boolean
 * and theme values are read once, when this object is built, so a toggle only shows its new state
 * after the caller builds a new instance with the updated value. Only selectedCategory and
 * soundResults are state objects read during composition, so changes to them redraw the dialog on
 * their own.
 */
internal class MainActivitySettingsDialogContent(
    private val selectedCategory: MutableState<SettingsCategory>,
    private val drivingMode: Boolean,
    private val changeDrivingMode: (Boolean) -> Unit,
    private val autoLaunch: Boolean,
    private val change: (Boolean) -> Unit,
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
    // Takes the BoxWithConstraints scope so the layout can be chosen from the width actually
    // available to the dialog.
    @Composable
    operator fun invoke(
        BoxWithConstraints: BoxWithConstraintsScope,
    ) {
        // Wide screens show the category menu beside the content, narrow ones stack them.
        val tablet = BoxWithConstraints.maxWidth >= 700.dp
        // Defined once and called from both layout branches, so both layouts show the same menu.
        val categoryMenu =
            @Composable {
                // On wide screens the menu is a fixed 220.dp column as tall as the dialog. On
                // narrow screens it spans the full width and its height follows its content.
                val modifier =
                    if (tablet) Modifier
                        .fillMaxHeight()
                        .width(220.dp) else Modifier.fillMaxWidth()
                Column(
                    modifier.carPanel(RoundedCornerShape(0.dp)).padding(12.dp),
                    Arrangement.spacedBy(10.dp),
                ) {
                    // Each button writes its own category into selectedCategory. Every button
                    // compares against that single value, so exactly one button is highlighted at
                    // a time.
                    SettingsCategoryButton(
                        icon = fa.Car, title = Strings.settings_driving_mode, selected = selectedCategory.value == SettingsCategory.Driving,
                        compact = !tablet, modifier = Modifier.fillMaxWidth(), onClick = {
                            selectedCategory.value = SettingsCategory.Driving
                        })
                    SettingsCategoryButton(
                        icon = fa.Wifi, title = Strings.settings_category_connection, selected = selectedCategory.value == SettingsCategory.Connection,
                        compact = !tablet, modifier = Modifier.fillMaxWidth(), onClick = {
                            selectedCategory.value = SettingsCategory.Connection
                        })
                    SettingsCategoryButton(
                        icon = fa.Sun, title = Strings.settings_category_appearance, selected = selectedCategory.value == SettingsCategory.Appearance,
                        compact = !tablet, modifier = Modifier.fillMaxWidth(), onClick = {
                            selectedCategory.value = SettingsCategory.Appearance
                        })
                    SettingsCategoryButton(
                        icon = fa.VolumeOff, title = Strings.settings_category_sound, selected = selectedCategory.value == SettingsCategory.Sound,
                        compact = !tablet, modifier = Modifier.fillMaxWidth(), onClick = {
                            selectedCategory.value = SettingsCategory.Sound
                        })
                    SettingsCategoryButton(
                        icon = fa.MessageCircle, title = Strings.settings_category_app, selected = selectedCategory.value == SettingsCategory.App,
                        compact = !tablet, modifier = Modifier.fillMaxWidth(), onClick = {
                            selectedCategory.value = SettingsCategory.App
                        })
                    SettingsCategoryButton(
                        icon = fa.Layers, title = Strings.settings_category_advanced, selected = selectedCategory.value == SettingsCategory.Advanced,
                        compact = !tablet, modifier = Modifier.fillMaxWidth(), onClick = {
                            selectedCategory.value = SettingsCategory.Advanced
                        })
                }
            }
        val categoryContent =
            @Composable {
                Box(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The section shown follows selectedCategory. Switching categories swaps the
                    // whole section rather than scrolling within one.
                    when (selectedCategory.value) {
                        SettingsCategory.Driving -> SettingsSection(
                            Strings.settings_driving_mode,
                            Modifier.fillMaxSize()
                        ) {
                            SettingsSwitchRow(
                                fa.Car,
                                Strings.settings_driving_mode,
                                Strings.settings_driving_mode_detail,
                                drivingMode,
                                changeDrivingMode,
                            )
                            // Auto-launch is wired to the callback named change.
                            SettingsSwitchRow(
                                fa.Rocket,
                                Strings.settings_auto_launch,
                                Strings.settings_auto_launch_detail,
                                autoLaunch,
                                change
                            )
                            SettingsSwitchRow(
                                fa.MessageCircle, Strings.settings_welcome, Strings.settings_welcome_detail, showWelcome,
                                changeShowWelcome
                            )
                            SettingsSwitchRow(
                                fa.LayoutDashboard, Strings.settings_full_dashboard_artwork, Strings.settings_full_dashboard_artwork_detail, fullDashboardArtwork,
                                changeFullDashboardArtwork
                            )
                            SettingsSwitchRow(
                                fa.User, Strings.settings_user_profile, Strings.settings_user_profile_detail, showUserProfile,
                                changeUserProfile
                            )
                            SettingsSwitchRow(
                                fa.Sparkles,
                                Strings.settings_motion_effects,
                                Strings.settings_motion_effects_detail,
                                motionEffects,
                                changeMotionEffects
                            )
                            SettingsLinkRow(
                                fa.SlidersHorizontal,
                                Strings.settings_customize_dashboard,
                                Strings.settings_customize_dashboard_detail,
                                customizeDashboard
                            )
                        }

                        SettingsCategory.Connection -> SettingsSection(
                            Strings.settings_category_connection,
                            Modifier.fillMaxSize()
                        ) {
                            NetworkCommunityPortalCard()
                            NetworkTipsCard()
                            NetworkStatusCard()
                            NetworkPicker()
                        }

                        SettingsCategory.Appearance -> SettingsSection(
                            Strings.settings_category_appearance,
                            Modifier.fillMaxSize()
                        ) {
                            AppearanceSection(themeMode, changeThemeMode, accentTheme, changeAccentTheme)
                        }

                        SettingsCategory.Sound -> SettingsSection(
                            Strings.settings_category_sound,
                            Modifier.fillMaxSize()
                        ) {
                            SettingsSwitchRow(
                                fa.Sparkles,
                                Strings.settings_fm_radio,
                                Strings.settings_fm_radio_detail,
                                showFmRadio,
                                changeFmRadio
                            )
                            SettingsSwitchRow(
                                fa.MusicNote,
                                Strings.settings_music_dancer,
                                Strings.settings_music_dancer_detail,
                                showMusicDancer,
                                changeMusicDancer
                            )
                            SettingsSwitchRow(
                                fa.SlidersHorizontal,
                                Strings.settings_ambient_music,
                                Strings.settings_ambient_music_detail,
                                ambientMusic,
                                changeAmbientMusic
                            )
                            // The Persian voice toggle is shown only when speech recognition is
                            // available. Its stored value is kept either way; it just can't be
                            // changed from here without recognition.
                            if (speechRecognitionAvailable) {
                                SettingsSwitchRow(
                                    fa.Mic,
                                    Strings.settings_persian_voice,
                                    Strings.settings_persian_voice_detail,
                                    showPersianVoiceButton,
                                    changePersianVoiceButton
                                )
                            }
                            SettingsSwitchRow(
                                fa.Headphones, Strings.settings_spoken_feedback, Strings.settings_spoken_feedback_detail, spokenFeedback,
                                changeSpokenFeedback
                            )
                            // Unlike the other rows, this one writes straight into the
                            // soundResults state instead of calling a callback. The switch
                            // therefore updates immediately, without the caller rebuilding this
                            // object.
                            SettingsSwitchRow(
                                fa.VolumeOff, Strings.settings_result_sounds, Strings.settings_result_sounds_detail, soundResults.value
                            ) { soundResults.value = it }
                        }

                        SettingsCategory.App -> SettingsSection(
                            Strings.settings_category_app,
                            Modifier.fillMaxSize()
                        ) {
                            UpdateAction(checkUpdate = checkUpdate)
                            SettingsLinkRow(
                                fa.User, Strings.settings_manage_profiles, Strings.settings_manage_profiles_detail, manageProfiles
                            )
                            SettingsLinkRow(fa.Lock, Strings.settings_change_pin, Strings.settings_change_pin_detail, changePin)
                            SettingsLinkRow(fa.SignOut, Strings.settings_logout, Strings.settings_logout_detail, logout)
                        }

                        SettingsCategory.Advanced -> SettingsSection(
                            Strings.settings_category_advanced,
                            Modifier.fillMaxSize()
                        ) {
                            // The map tiles row opens the screen behind openDiagnostics.
                            SettingsLinkRow(
                                fa.MapLocationDot, Strings.settings_advanced_map_tiles, Strings.settings_advanced_map_tiles_detail, openDiagnostics
                            )
                            SettingsLinkRow(
                                fa.History, Strings.settings_advanced_usage, Strings.settings_advanced_usage_detail, openUsage
                            )
                        }
                    }
                }
            }
        // The Row has four children: menu, divider and content box, with a 16.dp gap between each.
        // The content box takes the width that remains. For example, at a 900.dp maximum width:
        // 900 − 220 − 2 × 16 − 1 (divider) ≈ 647.dp for the content.
        if (tablet) {
            Row(
                Modifier.fillMaxSize(), Arrangement.spacedBy(16.dp), Alignment.Top
            ) {
                categoryMenu()
                VerticalDivider()
                // weight(1f) makes the content box take only the space left after the fixed-width
                // menu and the divider, so it never pushes the menu off screen.
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    categoryContent()
                }
            }
        } else {
            // In the stacked layout the menu sits at its natural height, and the content box below
            // it takes all remaining height through weight(1f).
            Column(
                Modifier.fillMaxSize(), Arrangement.spacedBy(8.dp), Alignment.Start
            ) {
                categoryMenu()
                HorizontalDivider()
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    categoryContent()
                }
            }
        }
    }
}
