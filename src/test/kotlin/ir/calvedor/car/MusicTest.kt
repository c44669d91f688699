package ir.calvedor.car

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ShuffleOrder
import ir.calvedor.car.SignInSteps.restart
import ir.calvedor.car.SignInSteps.signInByCode
import ir.calvedor.car.SignInSteps.toLogin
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
 * The music player over the media-library and document-tree stand-ins with WAV files. ExoPlayer
 * really plays them under Robolectric (no codec needed), at the pace of the test's clock.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi", shadows = [PacedAudioTrack::class])
class MusicTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var library: MediaStoreAudioStub

    @Before
    fun setUp() {
        TestServer.fresh()
        // Animations off, as in the developer options: with the player's endless animations on,
        // Robolectric's frames never let idle() return.
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        library = MediaStoreAudioStub.install()
        listOf("Alpha", "Bravo", "Charlie").forEachIndexed { i, title ->
            library.add(i + 1L, title, "Band ${title[0]}", MediaStoreAudioStub.wav(tmp.newFile("$title.wav"), 120_000), 120_000)
        }
        library.add(9, "Ringtone", "Phone", MediaStoreAudioStub.wav(tmp.newFile("ring.wav")), isMusic = false)
    }

    @Test
    fun scanAsksForTheAudioPermissionThenListsTheDevicesSongs() {
        val app = AppDriver.launch().toLogin()
        app.click("اسکن حافظه") // the dashboard card's scan button
        assertEquals(listOf(audioPermission()), shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList())
        app.answerPermission(granted = false)
        assertEquals("بدون اجازه دسترسی، آهنگ‌های حافظه خوانده نمی‌شوند", ShadowToast.getTextOfLatestToast())
        app.idle(500)
        assertTrue(app.music.state.value.songs.isEmpty())

        app.openMusic()
        app.clickNear("_createPlaylist", -1) // the player's scan button
        grantAudio()
        app.answerPermission(granted = true)
        app.waitFor("the scan") { app.music.state.value.songs.isNotEmpty() }
        app.reopenMusic()
        assertTrue(app.shows("Alpha") && app.shows("Bravo") && app.shows("Charlie"))
        assertFalse(app.shows("Ringtone")) // not flagged as music
    }

    @Test
    fun songPlaysAndTheBarAndTheFullScreenPlayerShowIt() {
        grantAudio()
        HeadUnitSettings(RuntimeEnvironment.getApplication()).showMusicDancer = true
        val app = AppDriver.launch().toLogin().signInByCode(TestServer.server)
        app.click("پخش", exact = true) // with no song yet, the bar's play button opens the player
        app.waitForText("آهنگی انتخاب نشده")
        app.click("Alpha")
        app.waitFor("the bar's pause button") { "توقف" in app.texts() }
        assertTrue(app.music.player.isPlaying)
        assertFalse(app.shows("آهنگی انتخاب نشده")) // the now-playing card names the song
        // The card's clock runs (the songs last 2:00).
        app.waitFor("the clock moving") { app.texts().any { Regex("\\d:\\d\\d").matches(it) && it != "0:00" && it != "2:00" } }
        assertTrue(app.showsDancer())
        app.click("توقف", exact = true)
        app.waitFor("the bar's play button") { "پخش" in app.texts() }
        assertFalse(app.music.player.isPlaying)
        app.clickNear("قبلی", 1) // the dashboard card's play button
        app.waitFor("playing again") { app.music.player.isPlaying }
    }

    @Test
    fun nextPreviousShuffleAndRepeatMoveTheQueueAsThePlayerReportsAndComeBackAfterARestart() {
        grantAudio()
        val app = AppDriver.launch().toLogin().openMusic()
        app.click("Alpha")
        app.waitFor("playing") { app.music.player.isPlaying }
        app.click("توقف", exact = true) // the dashboard card's pause button
        app.waitFor("paused") { !app.music.player.isPlaying }
        val player = app.music.player
        assertEquals(listOf("1", "2", "3"), (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId })
        // The index the player reports, checked against the song the app shows as current.
        fun at(): Int = player.currentMediaItemIndex.also {
            assertEquals(player.currentMediaItem?.mediaId, app.music.state.value.currentSong?.id?.toString())
        }
        val first = at()
        app.click("آهنگ بعدی")
        assertEquals((first + 1) % 3, at())
        app.click("آهنگ قبلی")
        assertEquals(first, at())
        repeat(first) { app.click("آهنگ قبلی") }
        assertEquals(0, at())
        app.click("قبلی", exact = true) // the dashboard card's: from the first song round to the last
        assertEquals(2, at())
        app.click("بعدی", exact = true) // and from the last to the first
        assertEquals(0, at())

        app.click("حالت تکرار")
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)
        app.click("پخش تصادفی")
        assertTrue(player.shuffleModeEnabled && app.music.state.value.shuffle)
        val shuffled = player.nextMediaItemIndex
        app.click("آهنگ بعدی")
        assertEquals(shuffled, at())
        app.click("حالت تکرار")
        assertEquals(Player.REPEAT_MODE_ONE, app.music.state.value.repeatMode)
        val song = app.music.state.value.currentSong

        val again = app.restart()
        again.waitFor("the restored song") { again.music.state.value.currentSong == song }
        assertTrue(again.music.player.shuffleModeEnabled && again.music.state.value.shuffle)
        assertEquals(Player.REPEAT_MODE_ONE, again.music.player.repeatMode)
        assertEquals(song?.id.toString(), again.music.player.currentMediaItem?.mediaId)
    }

    @Test
    fun nextWithShuffleOnAndRepeatOffVisitsEverySongBeforeAnyRepeats() {
        grantAudio()
        val app = AppDriver.launch().toLogin().openMusic()
        app.click("پخش تصادفی")
        app.click("Alpha")
        // The shuffled order fixed to one that, as most do, does not start at the list's first song.
        app.music.player.setShuffleOrder(ShuffleOrder.DefaultShuffleOrder(intArrayOf(1, 2, 0), 0L))
        // The dashboard card's next, from Alpha, the last of that order.
        val heard = List(6) { app.music.state.value.currentSong?.title.also { app.click("بعدی", exact = true) } }
        assertEquals(listOf("Alpha", "Bravo", "Charlie", "Alpha", "Bravo", "Charlie"), heard)
    }

    @Test
    fun playlistOfTwoSongsFavouriteAndVisualizerSurviveARestart() {
        grantAudio()
        val app = AppDriver.launch().toLogin().openMusic()
        app.clickNear("Bravo", 1) // Bravo's heart
        app.clickNear("آهنگی انتخاب نشده", -1) // the visualizer tile
        app.click("_createPlaylist")
        app.type("Trip", "نام پلی‌لیست")
        app.click("Alpha")
        app.click("Charlie")
        app.click("ذخیره")
        app.reopenMusic()
        assertTrue(app.shows("Trip") && app.shows("Alpha") && app.shows("Charlie"))
        assertFalse(app.shows("Bravo")) // the new playlist is selected and shows only its songs

        val again = app.restart().toLogin().openMusic()
        assertTrue(again.shows("Trip") && again.shows("Alpha") && again.shows("Charlie"))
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
        app.waitFor("the import") { app.music.state.value.playlists.isNotEmpty() }
        app.reopenMusic()
        assertTrue(app.shows("Road Trip") && app.shows("Delta") && app.shows("Echo")) // a playlist named after the folder
        assertFalse(app.shows("notes"))
    }

    @Test
    fun fileThatCannotBePlayedIsSkipped() {
        library.add(4, "Broken", "Nobody", tmp.newFile("broken.wav").apply { writeText("no sound in here") })
        grantAudio()
        val app = AppDriver.launch().toLogin().openMusic()
        app.click("Broken")
        app.waitForText("پخش این فایل ممکن نیست")
        app.waitFor("the next song") { app.music.state.value.currentSong?.title == "Charlie" }
        val player = app.music.player
        assertEquals(listOf("1", "2", "3"), (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId })
        assertEquals("3", player.currentMediaItem?.mediaId)
    }

    @Test
    fun radioButtonSaysThereIsNoneThenStartsTheInstalledSystemRadioApp() {
        val app = AppDriver.launch().toLogin().signInByCode(TestServer.server)
        installLauncherApp("com.aaa.radio", "Radio", system = false) // an ordinary app is never taken
        app.click("رادیو FM")
        assertEquals("برنامه رادیو FM روی این دستگاه پیدا نشد", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(app.activity).nextStartedActivity)
        installLauncherApp("com.android.fmradio", "FM Radio", system = true)
        app.clickNear("قبلی", -1) // the dashboard card's radio button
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

    /** A player left playing would go on, on its own thread, through the tests that follow. */
    @After
    fun endTheApps() = AppDriver.endAll()

    private fun grantAudio() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(audioPermission())
}

/** Opens the full-screen player once the start's scan (if any) has finished. */
private fun AppDriver.openMusic(): AppDriver = apply {
    waitFor("the start's scan") { !music.state.value.scanning }
    click("باز کردن پخش\u200cکننده موسیقی")
    waitForText("بستن مخزن موسیقی")
}

/**
 * Closes the player and opens it again. With animations off, the player's endless ambient colour
 * transition keeps its lazy lists (songs, playlist chips) from showing rows that arrive after they
 * were first laid out under Robolectric; laid out afresh they show them.
 */
private fun AppDriver.reopenMusic() {
    click("بستن مخزن موسیقی")
    openMusic()
}

/** Answers the app's last permission request as the system's dialog does. */
private fun AppDriver.answerPermission(granted: Boolean) {
    val request = shadowOf(activity).lastRequestedPermission
    Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }.setBoolean(activity, false)
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    idle()
}

private val AppDriver.music: MusicPlayerViewModel get() = ViewModelProvider(activity)[MusicPlayerViewModel::class.java]

private val MusicPlayerViewModel.player: ExoPlayer
    get() = MusicPlayerViewModel::class.java.getDeclaredField("player").apply { isAccessible = true }.get(this) as ExoPlayer

/** Taps the [step]th clickable node after (negative: before) the one labelled [anchor], not its parents. */
private fun AppDriver.clickNear(anchor: String, step: Int) {
    val all = nodes()
    val at = all.indexOfFirst { n ->
        anchor in n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }
    if (at < 0) throw AssertionError("no \"$anchor\": ${texts()}")
    val parents = generateSequence(all[at].parent) { it.parent }.map { it.id }.toSet()
    val clickable = all.withIndex().filter { (_, n) -> n.config.getOrNull(SemanticsActions.OnClick) != null && n.id !in parents }
    val target = if (step > 0) clickable.filter { it.index > at }[step - 1] else clickable.filter { it.index < at }.reversed()[-step - 1]
    target.value.config[SemanticsActions.OnClick].action?.invoke()
    idle()
}

/** Whether the dancer picture (res/raw/music_dancer, 64 x 64) is drawn: icons are vectors, not decoded pictures. */
private fun AppDriver.showsDancer(): Boolean {
    @Suppress("UNCHECKED_CAST")
    fun tree(n: LayoutInfo): List<LayoutInfo> = listOf(n) + (n.javaClass.getMethod("getChildren\$ui_release").invoke(n) as List<LayoutInfo>).flatMap(::tree)
    return nodes().filter { it.parent == null }.flatMap { tree(it.layoutInfo) }.flatMap { it.getModifierInfo() }.map { it.modifier }
        .filter { it.javaClass.simpleName == "PainterElement" }
        .any { (it.javaClass.getDeclaredField("painter").apply { isAccessible = true }.get(it) as? BitmapPainter)?.intrinsicSize == Size(64f, 64f) }
}
