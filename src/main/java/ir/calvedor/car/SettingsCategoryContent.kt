/*
 * Renders one page of a settings screen, chosen by the category held in a shared MutableState, as
 * a scrolling column of toggles, segmented rows, chips and action buttons. Every visible value
 * comes in through the constructor together with the callback that changes it, so the class reads
 * state and reports user choices but stores none itself. The only state it reads reactively is
 * selectedCategory and soundResults. The caller changes the page by writing selectedCategory.
 * Writing soundResults switches the sound page between two sub-views.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DashboardCustomize
import androidx.compose.material.icons.rounded.Password
import androidx.compose.material.icons.rounded.QueryStats
import androidx.compose.material.icons.rounded.SwitchAccount
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.Troubleshoot
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Plain Boolean and enum parameters are fixed when the instance is built, so a callback such as
 * changeDrivingMode shows no change here until the caller builds a new instance with the new
 * value. The two MutableState parameters are read during composition, so writes to them recompose
 * this content directly.
 */
internal class SettingsCategoryContent(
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

	// As an operator, an instance can be called like a composable function, for example content(),
	// from a parent composable.
	@Composable
	operator fun invoke() {
		// Read once so the key below and the when branches see the same category within one
		// composition pass.
		val category = selectedCategory.value
		// Keyed by category so each page keeps its own scroll state
		key(category) {
			Column(
				modifier = Modifier
					.fillMaxSize()
					.verticalScroll(rememberScrollState())
					.padding(horizontal = 8.dp),
				horizontalAlignment = Alignment.Start,
				verticalArrangement = Arrangement.spacedBy(10.dp),
			) {
				// The heading text is the selected category's title property.
				Text(
					selectedCategory.value.title,
					color = MaterialTheme.colorScheme.primary,
					style = MaterialTheme.typography.titleMedium,
					fontWeight = FontWeight.Bold
				)
				// Each category maps to one branch, and only that branch's controls are composed.
				// The other pages leave the composition entirely.
				when (selectedCategory.value) {
					SettingsCategory.GENERAL -> {
						// Arguments are passed in the order title, subtitle, current value, change
						// callback. Some toggles below add a fifth argument computed from a
						// runtime condition.
						SettingsToggle(
							"حالت رانندگی ایمن",
							"رابط ساده‌تر و توقف محتوای تصویری",
							drivingMode,
							changeDrivingMode
						)
						SettingsToggle(
							"اجرای خودکار",
							"بازشدن برنامه پس از روشن‌شدن ضبط",
							autoLaunch,
							changeAutoLaunch
						)
						SettingsToggle(
							"صفحه خوش‌آمدگویی",
							"نمایش خلاصه وضعیت پس از ورود",
							showWelcome,
							changeShowWelcome
						)
					}

					SettingsCategory.DISPLAY -> {
						SettingsToggle(
							"تصویر تمام‌صفحه داشبورد",
							"روشن: تصویر پشت هدر، بدنه و نوار پایین؛ خاموش: نمایش قبلی",
							fullDashboardArtwork,
							changeFullDashboardArtwork
						)
						Text("حالت نمایش", fontWeight = FontWeight.Bold)
						// The current mode and the change callback are passed into the
						// segmented-row scope. Selecting a segment reports the choice through the
						// callback without updating themeMode here.
						SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
							themeModeSegments(themeMode, changeThemeMode)
						}
						Text("رنگ‌بندی", fontWeight = FontWeight.Bold)
						Row(
							Modifier.fillMaxWidth(),
							horizontalArrangement = Arrangement.spacedBy(4.dp),
							verticalAlignment = Alignment.Top,
						) {
							// Builds one chip per AccentTheme entry, in declaration order. Each
							// chip has weight 1f, so the row is split evenly; with four entries
							// each chip gets a quarter of the width. A chip shows as selected only
							// when it equals the accentTheme passed in.
							AccentTheme.entries.forEach { theme ->
								FilterChip(selected = accentTheme == theme,
										   onClick = { changeAccentTheme(theme) },
										   label = { AccentThemeLabel(theme) },
										   modifier = Modifier.weight(1f))
							}
						}
						SettingsToggle(
							"نمایش مشخصات کاربر",
							"نام و تصویر در نوار بالا",
							showUserProfile,
							changeUserProfile
						)
						SettingsToggle(
							"حرکت نرم صفحات",
							"انیمیشن انتقال و تغییر وضعیت",
							motionEffects,
							changeMotionEffects
						)
						SettingsAction(
							"چیدمان داشبورد",
							Icons.Rounded.DashboardCustomize,
							customizeDashboard
						)
					}

					SettingsCategory.MEDIA -> {
						SettingsToggle(
							"نمایش رادیو FM",
							"دکمه رادیوی دستگاه در نوار موسیقی و نوار پایین",
							showFmRadio,
							changeFmRadio
						)
						// When drivingMode is true, the subtitle switches text and the fifth
						// argument becomes false (!true). When drivingMode is false, it is true.
						// The ambient toggle below follows the same pattern.
						SettingsToggle(
							"رقصنده موسیقی",
							if (drivingMode) "در حالت رانندگی غیرفعال است" else "حرکت هماهنگ در صفحه پخش",
							showMusicDancer,
							changeMusicDancer,
							!drivingMode
						)
						SettingsToggle(
							"نور محیطی موسیقی",
							if (drivingMode) "در حالت رانندگی متوقف می‌شود" else "پس‌زمینه پویا برای پلیر",
							ambientMusic,
							changeAmbientMusic,
							!drivingMode
						)
					}

					SettingsCategory.SOUND -> {
						// The MutableState itself is passed, not its value, so the segments can
						// write it. The if below then rereads soundResults.value and swaps between
						// CommandSoundPreferences and the voice toggles.
						SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
							soundResultsSegments(soundResults)
						}
						if (soundResults.value) {
							CommandSoundPreferences()
						} else {
							// The subtitle and the fifth argument both follow
							// speechRecognitionAvailable. With false, the alternate subtitle shows
							// and false is passed as the fifth argument.
							SettingsToggle(
								"فرمان صوتی فارسی",
								if (speechRecognitionAvailable) "نمایش دکمه میکروفن در صفحات برنامه" else "تشخیص گفتار روی این دستگاه در دسترس نیست",
								showPersianVoiceButton,
								changePersianVoiceButton,
								speechRecognitionAvailable
							)
							SettingsToggle(
								"پاسخ گفتاری",
								"اعلام فارسی نتیجه اجرای فرمان",
								spokenFeedback,
								changeSpokenFeedback
							)
						}
					}

					SettingsCategory.ACCOUNT -> {
						SettingsAction(
							"پروفایل رانندگان",
							Icons.Rounded.SwitchAccount,
							manageProfiles
						)
						SettingsAction(
							"تغییر پین ورود",
							Icons.Rounded.Password,
							changePin
						)
						// logout is passed positionally as the click handler. The content color
						// comes from the theme's error color, which sets this button apart from
						// the SettingsAction rows above. The minimum height is 52dp.
						OutlinedButton(
							logout,
							Modifier
								.fillMaxWidth()
								.heightIn(min = 52.dp),
							colors = ButtonDefaults.outlinedButtonColors(
								contentColor = MaterialTheme.colorScheme.error
							),
						) { Text("خروج از برنامه") }
					}

					SettingsCategory.SYSTEM -> {
						SettingsAction(
							"وضعیت و عیب‌یابی",
							Icons.Rounded.Troubleshoot,
							openDiagnostics
						)
						SettingsAction(
							"آمار استفاده تجهیزات",
							Icons.Rounded.QueryStats,
							openUsage
						)
						SettingsAction(
							"بررسی بروزرسانی",
							Icons.Rounded.SystemUpdate,
							checkUpdate
						)
						// The version label text is passed through toPersianDigits before display.
						Text(
							"نسخه 1.12.4 (کد 28)".toPersianDigits(),
							style = MaterialTheme.typography.bodySmall,
							color = MaterialTheme.colorScheme.onSurfaceVariant,
						)
					}
				}
			}
		}
	}

}
