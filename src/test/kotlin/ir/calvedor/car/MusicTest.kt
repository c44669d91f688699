package ir.calvedor.car

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.session.MediaSession
import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import ir.calvedor.car.stubs.DocumentTreeStub
import ir.calvedor.car.stubs.MediaStoreAudioStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The music player as a user meets it, over the media-library and document-tree stand-ins with
 * short WAV files. ExoPlayer really plays them under Robolectric (WAV needs no codec; the audio
 * track consumes what it is given), faster than the song's length.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class MusicTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var library: MediaStoreAudioStub

    @Before
    fun setUp() {
        forgetEarlierApplication()
        TestServer.fresh()
        // Animations off, as in the developer options: Robolectric runs each frame at once and moves
        // its clock on, so an infinite animation (ambient colour, dancer) would keep the looper busy
        // for ever. Compose's infinite transitions wait while the scale is 0.
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        library = MediaStoreAudioStub.install()
        listOf("Alpha", "Bravo", "Charlie").forEachIndexed { i, title ->
            library.add(i + 1L, title, "Band ${title[0]}", MediaStoreAudioStub.wav(tmp.newFile("$title.wav"), 120_000), 120_000)
        }
        library.add(9, "Ringtone", "Phone", MediaStoreAudioStub.wav(tmp.newFile("ring.wav")), isMusic = false)
    }

    @After
    fun tearDown() = forgetEarlierApplication()

    @Test
    fun scanAsksForTheAudioPermissionThenListsTheDevicesSongs() {
        val app = AppDriver.launch().toLogin().openMusic()
        assertFalse(app.shows("Alpha"))
        println("DBG0 life=" + app.activity.lifecycle.currentState)
        app.clickNear("_createPlaylist", -1) // the scan button
        println("DBG1 life=" + app.activity.lifecycle.currentState)
        val request = shadowOf(app.activity).lastRequestedPermission
        assertEquals(listOf(audioPermission()), request.requestedPermissions.toList())
        app.idle(500)
        assertFalse(app.shows("Alpha"))
        grantAudio()
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        println("DBG code=" + request.requestCode + " state=" + app.music.state.value + " perm=" + hasPermission(app.activity, audioPermission()))
        app.idle(500); Thread.sleep(1000); app.idle(500)
        println("DBG2 state=" + app.music.state.value.songs.size + " life=" + app.activity.lifecycle.currentState + " texts=" + app.texts())
        println("DBG3 " + androidx.compose.runtime.Recomposer.runningRecomposers.value.map { it.state.value.toString() + "/" + it.hasPendingWork })
        app.music.savePlaylist("Xyz", listOf(1L)); app.idle(300)
        println("DBG4 " + app.texts())
        app.click("بستن مخزن موسیقی"); app.click("پخش موسیقی"); app.idle(300)
        println("DBG5 " + app.texts())
        app.waitForText("Charlie")
        assertTrue(app.shows("Alpha") && app.shows("Bravo"))
        assertFalse(app.shows("Ringtone")) // not flagged as music
    }

    @Test
    fun songPlaysAndTheBottomBarAndFullScreenPlayerShowIt() {
        grantAudio()
        val app = AppDriver.launch().toLogin().signIn()
        // With no song yet, the bar's play button opens the player.
        app.click("پخش", exact = true)
        app.waitForText("Alpha")
        assertTrue(app.shows("آهنگی انتخاب نشده"))
        app.click("Alpha")
        app.waitFor("the bar's pause button") { "توقف" in app.texts() }
        // The now-playing card names the song and its clock runs (songs are 2:00 long).
        app.waitFor("the position moving") { app.texts().any { Regex("\\d:\\d\\d").matches(it) && it != "0:00" && it != "2:00" } }
        assertFalse(app.shows("آهنگی انتخاب نشده"))
        assertTrue(app.shows("Band A"))
        app.click("توقف", exact = true)
        app.waitFor("the bar's play button") { "پخش" in app.texts() }
        assertFalse(app.music.player.isPlaying)
    }

    @Test
    fun nextPreviousShuffleAndRepeatMoveTheQueueAsThePlayerReportsAndComeBackAfterARestart() {
        grantAudio()
        val app = AppDriver.launch().toLogin().openMusic()
        app.waitForText("Charlie")
        app.click("Alpha")
        app.waitFor("playing") { app.music.state.value.isPlaying }
        app.click("پخش یا توقف", exact = true)
        app.waitFor("paused") { !app.music.player.isPlaying }
        val player = app.music.player
        fun current() = app.music.state.value.currentSong?.title to player.currentMediaItem?.mediaId
        app.click("آهنگ بعدی")
        assertEquals("Bravo" to "2", current())
        app.click("آهنگ قبلی")
        assertEquals("Alpha" to "1", current())
        app.click("آهنگ قبلی") // from the first song back round to the last
        assertEquals("Charlie" to "3", current())
        app.click("حالت تکرار")
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)
        app.click("پخش تصادفی")
        assertTrue(player.shuffleModeEnabled && app.music.state.value.shuffle)
        val expected = player.nextMediaItemIndex
        app.click("آهنگ بعدی")
        assertEquals(expected, player.currentMediaItemIndex)
        assertEquals(player.currentMediaItem?.mediaId, app.music.state.value.currentSong?.id?.toString())
        app.click("حالت تکرار")
        assertEquals(Player.REPEAT_MODE_ONE, app.music.state.value.repeatMode)

        val again = app.restart()
        again.waitFor("the restored song") { again.music.state.value.currentSong != null }
        assertTrue(again.music.player.shuffleModeEnabled && again.music.state.value.shuffle)
        assertEquals(Player.REPEAT_MODE_ONE, again.music.player.repeatMode)
    }

    @Test
    fun playlistOfTwoSongsFavouriteAndVisualizerSurviveARestart() {
        grantAudio()
        val app = AppDriver.launch().toLogin().openMusic()
        app.waitForText("Charlie")
        app.clickNear("Bravo", 1) // Bravo's heart
        app.clickNear("آهنگی انتخاب نشده", -1) // the visualizer tile
        app.click("_createPlaylist")
        app.waitForText("پلی‌لیست جدید")
        app.type("Trip", "نام پلی‌لیست")
        app.click("Alpha")
        app.click("Charlie")
        app.click("ذخیره")
        app.waitForText("Trip")
        assertFalse(app.shows("Bravo")) // the new playlist is selected and shows only its songs

        val again = app.restart().toLogin().openMusic()
        again.waitForText("Charlie")
        assertTrue(again.shows("Trip") && again.shows("Alpha"))
        assertFalse(again.shows("Bravo"))
        assertEquals(setOf(2L), again.music.state.value.favoriteSongIds)
        assertEquals(1, again.music.state.value.visualizerMode)
    }

    @Test
    fun folderImportAddsTheFoldersAudioFiles() {
        val folder = tmp.newFolder("Road Trip")
        MediaStoreAudioStub.wav(folder.resolve("Delta.wav"))
        MediaStoreAudioStub.wav(folder.resolve("More/Echo.wav"))
        folder.resolve("notes.txt").writeText("not a song")
        val tree = DocumentTreeStub.install(folder)
        val app = AppDriver.launch().toLogin().openMusic()
        app.click("_createPlaylist")
        app.click("ساخت از پوشه")
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree.treeUri))
        app.waitForText("Road Trip") // a playlist named after the folder
        app.waitForText("Echo")
        assertTrue(app.shows("Delta"))
        assertFalse(app.shows("notes"))
    }

    @Test
    fun fileThatCannotBePlayedIsSkipped() {
        library.add(4, "Broken", "Nobody", tmp.newFile("broken.wav").apply { writeText("no sound in here") })
        grantAudio()
        val app = AppDriver.launch().toLogin().openMusic()
        app.waitForText("Broken")
        app.click("Broken")
        app.waitForText("پخش این فایل ممکن نیست")
        app.waitFor("the next song") { app.music.state.value.currentSong?.title == "Charlie" }
        val player = app.music.player
        assertEquals(listOf("1", "2", "3"), (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId })
        assertEquals("3", player.currentMediaItem?.mediaId)
    }

    @Test
    fun mediaSessionButtonsDrivePlayback() {
        grantAudio()
        val app = AppDriver.launch().toLogin().openMusic()
        app.waitForText("Charlie")
        app.click("Alpha")
        app.waitFor("playing") { app.music.player.isPlaying }
        app.mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE)
        app.waitFor("paused") { !app.music.state.value.isPlaying }
        app.mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals("Bravo", app.music.state.value.currentSong?.title)
        app.mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        assertEquals("Alpha", app.music.state.value.currentSong?.title)
        app.mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY)
        app.waitFor("playing again") { app.music.state.value.isPlaying }
    }

    @Test
    fun radioButtonSaysThereIsNoneThenStartsTheInstalledSystemRadioApp() {
        val app = AppDriver.launch().toLogin().signIn()
        installLauncherApp("com.aaa.radio", "Radio", system = false) // an ordinary app is never taken
        app.click("رادیو FM")
        assertEquals("برنامه رادیو FM روی این دستگاه پیدا نشد", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(app.activity).nextStartedActivity)
        installLauncherApp("com.android.fmradio", "FM Radio", system = true)
        app.click("رادیو FM")
        assertEquals("com.android.fmradio", shadowOf(app.activity).nextStartedActivity?.component?.packageName)
    }

    @Test
    fun radioRulesTakeOnlySystemAppsNamedForRadioAndTryTheEmbeddedOneFirst() {
        assertTrue(isSystemFmApp("com.android.fmradio", "FM", systemApp = true))
        assertTrue(isSystemFmApp("com.vendor.tuner", "رادیو", systemApp = true))
        assertFalse(isSystemFmApp("com.example.radiology", "Radiology", systemApp = true))
        assertFalse(isSystemFmApp("com.android.fmradio", "FM", systemApp = false))
        val embedded = object : EmbeddedFmRadio {
            override fun isSupported() = true
            override fun open() = true
        }
        assertEquals(FmRadioResult.EMBEDDED, openFmRadio(listOf(embedded), listOf { error("not tried") }))
        assertEquals(FmRadioResult.EXTERNAL, openFmRadio(emptyList(), listOf({ error("fails") }, { true })))
        assertEquals(FmRadioResult.UNAVAILABLE, openFmRadio(emptyList(), listOf { false }))
    }

    private fun installLauncherApp(packageName: String, label: String, system: Boolean) {
        val application = ApplicationInfo().also {
            it.packageName = packageName
            it.flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
        }
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().also { it.packageName = packageName; it.applicationInfo = application })
        val activity = ActivityInfo().also {
            it.packageName = packageName
            it.name = "$packageName.Main"
            it.exported = true
            it.nonLocalizedLabel = label
            it.applicationInfo = application
        }
        pm.addOrUpdateActivity(activity)
        pm.addIntentFilterForActivity(ComponentName(packageName, activity.name), IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun grantAudio() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(audioPermission())
}

/**
 * ViewModelProvider.AndroidViewModelFactory keeps the first Application it saw in a static; without
 * this a later test's view models would read the first test's stores.
 */
private fun forgetEarlierApplication() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

/** Unlocks with the default PIN and leaves the welcome overlay (on the sign-in page). */
private fun AppDriver.toLogin(): AppDriver = apply {
    unlock()
    waitForText("ورود به داشبورد")
    click("ورود به داشبورد")
    waitForText("ورود به حساب")
}

/** Signs the stand-in's first user in by SMS code, ending on the dashboard. */
private fun AppDriver.signIn(mobile: String = "09121234567"): AppDriver = apply {
    type(mobile, "شماره موبایل")
    click("دریافت کد ورود")
    waitForText("کد پنج‌رقمی پیامک‌شده")
    type(TestServer.server.lastOtp(mobile)!!, "کد ورود")
    click("تأیید و ورود")
    waitForText("پورت‌ها و رویدادهای منتخب")
}

/** The head unit restarting: this activity and its view models end, a new launch follows. */
private fun AppDriver.restart(): AppDriver {
    controller.pause().stop().destroy()
    return recreate()
}

private fun AppDriver.openMusic(): AppDriver = apply {
    click("پخش موسیقی")
    waitForText("بستن مخزن موسیقی")
}

private val AppDriver.music: MusicPlayerViewModel get() = ViewModelProvider(activity)[MusicPlayerViewModel::class.java]

private fun Any.field(name: String): Any = generateSequence<Class<*>>(javaClass) { it.superclass }
    .first { c -> c.declaredFields.any { it.name == name } }
    .getDeclaredField(name).apply { isAccessible = true }.get(this)

private val MusicPlayerViewModel.player: ExoPlayer get() = field("player") as ExoPlayer

/** A media key (steering wheel, headset) as the session's callback receives it from the system. */
private fun AppDriver.mediaButton(keyCode: Int) {
    val callback = (music.field("mediaSession") as MediaSession).field("mCallback").field("mCallback") as MediaSession.Callback
    callback.onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode)))
    idle()
}

/**
 * Taps a button that has no text of its own: the [step]th clickable node after (or, negative,
 * before) the first node labelled [anchor], in screen order, leaving out the anchor's own parents.
 */
private fun AppDriver.clickNear(anchor: String, step: Int) {
    fun SemanticsNode.labels() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    val all = nodes()
    val at = all.indexOfFirst { anchor in it.labels() }.also { if (it < 0) throw AssertionError("no \"$anchor\": ${texts()}") }
    val parents = generateSequence(all[at].parent) { it.parent }.map { it.id }.toSet()
    val clickable = all.withIndex().filter { (_, n) -> n.config.getOrNull(SemanticsActions.OnClick) != null && n.id !in parents }
    val target = if (step > 0) clickable.filter { it.index > at }[step - 1] else clickable.filter { it.index < at }.reversed()[-step - 1]
    target.value.config[SemanticsActions.OnClick].action?.invoke()
    idle()
}
