/*
 * Exposes head-unit preferences as typed properties backed by one private SharedPreferences file.
 * Each getter reads the stored value on every access and supplies its own default when the key is
 * absent. Each setter writes through apply(), so a read right after a write already sees the new
 * value while the disk write finishes in the background. List, set and enum properties normalise
 * or check what they read.
 */
package ir.calvedor.car

import android.content.Context

class HeadUnitSettings(context: Context) {
    /**
     * Every instance opened on this file name shares the same stored values.
     */
    private val preferences = context.getSharedPreferences("head_unit_settings", Context.MODE_PRIVATE)

    /**
     * The Boolean properties all follow one pattern: the literal in the getter is the value
     * returned while the key is unset.
     */
    var autoLaunch: Boolean
        get() = preferences.getBoolean(KEY_AUTO_LAUNCH, false)
        set(value) = preferences.edit().putBoolean(KEY_AUTO_LAUNCH, value).apply()

    var showUserProfile: Boolean
        get() = preferences.getBoolean(KEY_SHOW_USER_PROFILE, true)
        set(value) = preferences.edit().putBoolean(KEY_SHOW_USER_PROFILE, value).apply()

    var showMusicDancer: Boolean
        get() = preferences.getBoolean(KEY_SHOW_MUSIC_DANCER, false)
        set(value) = preferences.edit().putBoolean(KEY_SHOW_MUSIC_DANCER, value).apply()

    var showFmRadio: Boolean
        get() = preferences.getBoolean(KEY_SHOW_FM_RADIO, true)
        set(value) = preferences.edit().putBoolean(KEY_SHOW_FM_RADIO, value).apply()

    var fullDashboardArtwork: Boolean
        get() = preferences.getBoolean(KEY_FULL_DASHBOARD_ARTWORK, true)
        set(value) = preferences.edit().putBoolean(KEY_FULL_DASHBOARD_ARTWORK, value).apply()

    var drivingMode: Boolean
        get() = preferences.getBoolean(KEY_DRIVING_MODE, false)
        set(value) = preferences.edit().putBoolean(KEY_DRIVING_MODE, value).apply()

    var showPersianVoiceButton: Boolean
        get() = preferences.getBoolean(KEY_SHOW_PERSIAN_VOICE_BUTTON, true)
        set(value) = preferences.edit().putBoolean(KEY_SHOW_PERSIAN_VOICE_BUTTON, value).apply()

    var spokenFeedback: Boolean
        get() = preferences.getBoolean(KEY_SPOKEN_FEEDBACK, false)
        set(value) = preferences.edit().putBoolean(KEY_SPOKEN_FEEDBACK, value).apply()

    var showWelcome: Boolean
        get() = preferences.getBoolean(KEY_SHOW_WELCOME, true)
        set(value) = preferences.edit().putBoolean(KEY_SHOW_WELCOME, value).apply()

    var ambientMusic: Boolean
        get() = preferences.getBoolean(KEY_AMBIENT_MUSIC, true)
        set(value) = preferences.edit().putBoolean(KEY_AMBIENT_MUSIC, value).apply()

    var motionEffects: Boolean
        get() = preferences.getBoolean(KEY_MOTION_EFFECTS, true)
        set(value) = preferences.edit().putBoolean(KEY_MOTION_EFFECTS, value).apply()

    /**
     * The theme is stored as the enum's name. An unknown name makes valueOf throw, and runCatching
     * turns that, or a missing value, into EMERALD.
     */
    internal var accentTheme: AccentTheme
        get() = runCatching {
            AccentTheme.valueOf(preferences.getString(KEY_ACCENT_THEME, AccentTheme.EMERALD.name)!!)
        }.getOrDefault(AccentTheme.EMERALD)
        set(value) = preferences.edit().putString(KEY_ACCENT_THEME, value.name).apply()

    /**
     * Uses the same scheme as accentTheme and falls back to AUTO.
     */
    var themeMode: ThemeMode
        get() = runCatching {
            ThemeMode.valueOf(preferences.getString(KEY_THEME_MODE, ThemeMode.AUTO.name)!!)
        }.getOrDefault(ThemeMode.AUTO)
        set(value) = preferences.edit().putString(KEY_THEME_MODE, value.name).apply()

    /**
     * A missing or blank stored name reads back as the default driver name. The setter trims, so
     * setting "  " stores an empty string, which also reads back as the default.
     */
    var activeDriver: String
        get() = preferences.getString(KEY_ACTIVE_DRIVER, "راننده اصلی")
            ?.takeIf(String::isNotBlank) ?: "راننده اصلی"
        set(value) = preferences.edit().putString(KEY_ACTIVE_DRIVER, value.trim()).apply()

    /**
     * Reads trim the names and drop blanks and duplicates, and they never return an empty list.
     * Stored {" A", "A", " "} reads as ["A"], and an empty set reads as the single default name.
     * The order follows the stored set and is not sorted.
     */
    var driverProfiles: List<String>
        get() {
            val names = preferences.getStringSet(KEY_DRIVER_PROFILES, setOf("راننده اصلی"))
                ?.mapNotNull { it.trim().takeIf(String::isNotBlank) }
                ?.distinct()
                .orEmpty()
            return names.ifEmpty { listOf("راننده اصلی") }
        }
        set(value) = preferences.edit()
            .putStringSet(KEY_DRIVER_PROFILES, value.mapNotNull { it.trim().takeIf(String::isNotBlank) }.toSet())
            .apply()

    /**
     * Blank ids are removed on both read and write, but ids are not trimmed, so " x" and "x" stay
     * distinct.
     */
    var sensitivePortIds: Set<String>
        get() = preferences.getStringSet(KEY_SENSITIVE_PORT_IDS, emptySet())
            .orEmpty()
            .filterTo(mutableSetOf(), String::isNotBlank)
        set(value) = preferences.edit()
            .putStringSet(KEY_SENSITIVE_PORT_IDS, value.filterTo(mutableSetOf(), String::isNotBlank))
            .apply()

    var comfortableDashboardCards: Boolean
        get() = preferences.getBoolean(KEY_COMFORTABLE_DASHBOARD_CARDS, false)
        set(value) = preferences.edit().putBoolean(KEY_COMFORTABLE_DASHBOARD_CARDS, value).apply()

    /**
     * The three flags each default to true. They are written in one edit, so they are applied
     * together.
     */
    internal var dashboardWidgets: DashboardWidgetVisibility
        get() = DashboardWidgetVisibility(
            music = preferences.getBoolean(KEY_DASHBOARD_SHOW_MUSIC, true),
            connection = preferences.getBoolean(KEY_DASHBOARD_SHOW_CONNECTION, true),
            clock = preferences.getBoolean(KEY_DASHBOARD_SHOW_CLOCK, true),
        )
        set(value) = preferences.edit()
            .putBoolean(KEY_DASHBOARD_SHOW_MUSIC, value.music)
            .putBoolean(KEY_DASHBOARD_SHOW_CONNECTION, value.connection)
            .putBoolean(KEY_DASHBOARD_SHOW_CLOCK, value.clock)
            .apply()

    /**
     * Reads 0 until a value has been written.
     */
    var lastDataSync: Long
        get() = preferences.getLong(KEY_LAST_DATA_SYNC, 0L)
        set(value) = preferences.edit().putLong(KEY_LAST_DATA_SYNC, value).apply()

    /**
     * These strings are the stored key names. Renaming one orphans existing data, and its property
     * falls back to its default.
     */
    private companion object {
        const val KEY_AUTO_LAUNCH = "auto_launch"
        const val KEY_SHOW_USER_PROFILE = "show_user_profile"
        const val KEY_SHOW_MUSIC_DANCER = "show_music_dancer"
        const val KEY_SHOW_FM_RADIO = "show_fm_radio"
        const val KEY_FULL_DASHBOARD_ARTWORK = "full_dashboard_artwork"
        const val KEY_DRIVING_MODE = "driving_mode"
        const val KEY_SHOW_PERSIAN_VOICE_BUTTON = "show_persian_voice_button"
        const val KEY_SPOKEN_FEEDBACK = "spoken_feedback"
        const val KEY_SHOW_WELCOME = "show_welcome"
        const val KEY_AMBIENT_MUSIC = "ambient_music"
        const val KEY_MOTION_EFFECTS = "motion_effects"
        const val KEY_ACCENT_THEME = "accent_theme"
        const val KEY_THEME_MODE = "theme_mode"
        const val KEY_ACTIVE_DRIVER = "active_driver"
        const val KEY_DRIVER_PROFILES = "driver_profiles"
        const val KEY_SENSITIVE_PORT_IDS = "sensitive_port_ids"
        const val KEY_COMFORTABLE_DASHBOARD_CARDS = "comfortable_dashboard_cards"
        const val KEY_DASHBOARD_SHOW_MUSIC = "dashboard_show_music"
        const val KEY_DASHBOARD_SHOW_CONNECTION = "dashboard_show_connection"
        const val KEY_DASHBOARD_SHOW_CLOCK = "dashboard_show_clock"
        const val KEY_LAST_DATA_SYNC = "last_data_sync"
    }
}
