/*
 * Keeps one ExoPlayer, a platform MediaSession and a SharedPreferences file in step, and publishes
 * everything the music screen shows through a single MusicUiState flow. Songs come from a
 * MediaStore query and from folders picked through the document tree; both are merged by uri and
 * sorted by title. The player listener, a half-second polling loop and most user actions call
 * savePlaybackState, so the current song id, position, play flag, shuffle and repeat survive a
 * restart. After the first successful scan, restorePlaybackIfNeeded rebuilds that queue once.
 * Playback errors are shown first, and the failed item is dropped on a later main-looper turn
 * through skipFailedMusicItem.
 */
package ir.calvedor.car

import android.app.Application
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MusicPlayerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built from the application context and used from the main thread; it is released in
     * onCleared and must not be touched after that.
     */
    private val player = ExoPlayer.Builder(application).build()
    private val gson = Gson()
    /**
     * One preferences file holds the playlists JSON, imported folder songs, the selected playlist,
     * the playback snapshot and the player and visualizer settings.
     */
    private val prefs = application.getSharedPreferences("music_playlists", Context.MODE_PRIVATE)
    /**
     * Property initializers run in declaration order, so gson and prefs above must exist before
     * loadPlaylists reads them here.
     */
    private val savedPlaylists = loadPlaylists()
    /**
     * deletePlaylist never clears this preference, so a name that no longer matches any loaded
     * playlist is turned into null here at start.
     */
    private val savedPlaylist = prefs.getString(KEY_SELECTED_PLAYLIST, null).takeIf {
        savedPlaylists.any { playlist -> playlist.name == it }
    }
    /**
     * visualizerMode is clamped to 0..3, the same range cycleVisualizer produces. Favorite ids are
     * stored as strings, and any entry that does not parse as a Long is dropped.
     */
    private val _state = MutableStateFlow(
        MusicUiState(
            playlists = savedPlaylists,
            selectedPlaylist = savedPlaylist,
            shuffle = prefs.getBoolean(KEY_SHUFFLE, false),
            repeatMode = prefs.getInt(KEY_REPEAT_MODE, Player.REPEAT_MODE_OFF),
            visualizerMode = prefs.getInt(KEY_VISUALIZER_MODE, 0).coerceIn(0..3),
            favoriteSongIds = prefs.getStringSet(KEY_FAVORITE_SONG_IDS, emptySet()).orEmpty()
                .mapNotNull(String::toLongOrNull).toSet()
        )
    )
    val state = _state.asStateFlow()
    /**
     * Routes hardware media buttons and system transport controls into the same methods the UI
     * calls, so both paths share their empty-queue and idle-player handling.
     */
    private val mediaSession = MediaSession(application, "iDistanceCarPlayer").apply {
        @Suppress("DEPRECATION")
        setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
        setCallback(object : MediaSession.Callback() {
            override fun onPlay() = playIfPaused()
            override fun onPause() = pauseIfPlaying()
            override fun onStop() = pauseIfPlaying()
            override fun onSkipToNext() = next()
            override fun onSkipToPrevious() = previous()
            override fun onSeekTo(pos: Long) = seekTo(pos)
        })
        isActive = true
    }
    /**
     * -1 means nothing has been saved yet, so the first polling tick with a loaded item always
     * saves.
     */
    private var lastSavedPosition = -1L
    /**
     * True only while restorePlaybackIfNeeded loads the saved queue; listener-triggered saves are
     * skipped during that window.
     */
    private var restoringPlayback = false
    private var playbackRestored = false
    /**
     * Set first in onCleared so that listener callbacks and posted error recovery stop writing
     * state during teardown.
     */
    private var clearing = false
    /**
     * Posts error recovery to the main looper instead of running it inside the listener callback;
     * onCleared removes anything still pending.
     */
    private val recoveryHandler = Handler(Looper.getMainLooper())

    init {
        // Passing true lets the player handle audio focus itself for media playback.
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build(),
            true
        )
        // Restored settings are applied before any queue is set, so the first queue already
        // follows them.
        player.shuffleModeEnabled = _state.value.shuffle
        player.repeatMode = _state.value.repeatMode
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _state.update { it.copy(isPlaying = isPlaying) }
                if (!clearing && !restoringPlayback) savePlaybackState()
                updateMediaSession()
            }

            // Maps the item's mediaId back to a LocalSong in the current songs list. If the id is
            // missing or no longer listed, currentSong becomes null. Position resets to 0 and
            // duration falls back to 0.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                val song = mediaItem?.mediaId?.toLongOrNull()?.let { id ->
                    _state.value.songs.find { it.id == id }
                }
                _state.update { it.copy(currentSong = song, position = 0L, duration = song?.duration ?: 0L) }
                if (!clearing && !restoringPlayback) savePlaybackState()
                updateMediaSession()
            }

            override fun onPlayerError(error: PlaybackException) {
                // Captured before posting, so the deferred check can tell whether the same item is
                // still loaded.
                val failedItem = player.currentMediaItem
                Log.w(TAG, "Playback failed: ${error.errorCodeName}", error)
                _state.update {
                    it.copy(
                        isPlaying = false,
                        error = "پخش این فایل ممکن نیست؛ عبور به آهنگ بعدی"
                    )
                }
                updateMediaSession()
                // Runs only if nothing changed in the meantime. If the user started another song,
                // or the error was cleared before this runs, the failed item is not skipped.
                recoveryHandler.post {
                    if (!clearing && player.playerError == error && player.currentMediaItem == failedItem) {
                        // A false result means the queue is now empty, so the screen is reset and
                        // a message tells the user that nothing playable is left.
                        if (!skipFailedMusicItem(player)) {
                            _state.update {
                                it.copy(
                                    currentSong = null,
                                    isPlaying = false,
                                    position = 0L,
                                    duration = 0L,
                                    error = "هیچ آهنگ قابل پخشی در صف باقی نمانده؛ فایل‌ها یا دسترسی حافظه را بررسی کنید"
                                )
                            }
                        }
                        // Saving after the skip keeps the failed song from being the one restored
                        // at the next start.
                        savePlaybackState()
                        updateMediaSession()
                    }
                }
            }
        })

        // Polls every 500 ms for the lifetime of viewModelScope. Duration prefers the player's
        // value and falls back to the song's stored duration while the player reports
        // C.TIME_UNSET.
        viewModelScope.launch {
            while (true) {
                if (player.currentMediaItem != null) {
                    val duration = player.duration.takeIf { it != C.TIME_UNSET }
                        ?: _state.value.currentSong?.duration
                        ?: 0L
                    val position = player.currentPosition.coerceAtLeast(0L)
                    _state.update { it.copy(position = position, duration = duration.coerceAtLeast(0L)) }
                    // Saves only after the position moves at least 2 s from the last save, in
                    // either direction. Example: last save at 8,000 and now at 10,400 gives 2,400,
                    // so it saves; a backward seek from 30,000 to 5,000 also saves.
                    if (lastSavedPosition < 0L || abs(position - lastSavedPosition) >= 2_000L) {
                        savePlaybackState()
                        lastSavedPosition = position
                    }
                }
                delay(500L)
            }
        }
        // Songs already readable are listed at start, so the saved playback is restored.
        if (hasPermission(application, audioPermission())) scan()
    }

    /**
     * Ignored while another scan or import runs. MediaStore songs come first, so distinctBy keeps
     * them over folder entries that share a uri. On failure the previous song list stays in place.
     */
    fun scan() = viewModelScope.launch {
        if (_state.value.scanning) return@launch
        _state.update { it.copy(scanning = true, error = null) }
        runCatching {
            withContext(Dispatchers.IO) {
                (readSongs() + loadFolderSongs())
                    .distinctBy { it.uri }
                    .sortedBy { it.title.lowercase(Locale.ROOT) }
            }
        }.onSuccess { songs ->
            _state.update { it.copy(songs = songs, scanning = false) }
            // Called after every successful scan, but it only acts the first time.
            restorePlaybackIfNeeded()
        }.onFailure {
            _state.update { state ->
                state.copy(scanning = false, error = "خواندن موسیقی‌های حافظه ممکن نشد")
            }
        }
    }

    /**
     * A null name clears the selection; putString with null removes the stored key.
     */
    fun selectPlaylist(name: String?) {
        _state.update { it.copy(selectedPlaylist = name) }
        prefs.edit().putString(KEY_SELECTED_PLAYLIST, name).apply()
    }

    /**
     * Failing to take a persistable permission is swallowed by the inner runCatching, so the
     * folder is still read with whatever access the grant gives. A SecurityException while reading
     * gets its own message.
     */
    fun importFolder(treeUri: Uri, imported: (List<Long>, String) -> Unit) = viewModelScope.launch {
        if (_state.value.scanning) return@launch
        _state.update { it.copy(scanning = true, error = null) }
        runCatching {
            runCatching {
                getApplication<Application>().contentResolver.takePersistableUriPermission(
                    treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            withContext(Dispatchers.IO) { readFolderSongs(treeUri) }
        }.onSuccess { (folderTitle, folderSongs) ->
            if (folderSongs.isEmpty()) {
                _state.update { it.copy(scanning = false, error = "فایل صوتی در این پوشه پیدا نشد") }
            } else {
                // Stored folder entries come first, so a file imported again keeps its existing
                // record.
                val allFolderSongs = (loadFolderSongs() + folderSongs).distinctBy { it.uri }
                prefs.edit().putString(KEY_FOLDER_SONGS, gson.toJson(allFolderSongs)).apply()
                _state.update {
                    it.copy(
                        songs = (it.songs + allFolderSongs)
                            .distinctBy { song -> song.uri }
                            .sortedBy { song -> song.title.lowercase(Locale.ROOT) },
                        scanning = false,
                        error = null
                    )
                }
                // Receives the ids of every audio file just read, including ones that were already
                // stored, along with the folder title.
                imported(folderSongs.map { it.id }, folderTitle)
            }
        }.onFailure { error ->
            val message = when (error) {
                is SecurityException -> "اجازه خواندن این پوشه داده نشد؛ پوشه را دوباره انتخاب و دسترسی را تأیید کنید"
                else -> "خواندن فایل‌های پوشه ممکن نشد"
            }
            _state.update { it.copy(scanning = false, error = message) }
        }
    }

    /**
     * Saving under originalName renames: both the old name and any playlist already using the new
     * name are removed, then the new one is appended. Example: [A, B] saved as "C" with
     * originalName "A" becomes [B, C].
     */
    fun savePlaylist(name: String, songIds: List<Long>, originalName: String? = null) {
        val cleanName = name.trim()
        if (cleanName.isBlank() || songIds.isEmpty()) {
            _state.update { it.copy(error = "نام پلی‌لیست و حداقل یک آهنگ الزامی است") }
            return
        }
        val updated = _state.value.playlists
            .filter { it.name != cleanName && it.name != originalName } +
            LocalPlaylist(cleanName, songIds.distinct())
        // commit() writes synchronously, so the state changes only after the write succeeds; on
        // failure both the list and the selection stay unchanged.
        if (prefs.edit().putString(KEY_ITEMS, gson.toJson(updated)).commit()) {
            _state.update { it.copy(playlists = updated, selectedPlaylist = cleanName, error = null) }
            // The saved playlist becomes the selection, so it is also the one restored at start.
            prefs.edit().putString(KEY_SELECTED_PLAYLIST, cleanName).apply()
        } else {
            _state.update { it.copy(error = "ذخیره پلی‌لیست انجام نشد") }
        }
    }

    /**
     * Clears the selection in state when it pointed at the deleted playlist.
     */
    fun deletePlaylist(name: String) {
        val updated = _state.value.playlists.filterNot { it.name == name }
        if (prefs.edit().putString(KEY_ITEMS, gson.toJson(updated)).commit()) {
            _state.update {
                it.copy(
                    playlists = updated,
                    selectedPlaylist = it.selectedPlaylist.takeUnless { selected -> selected == name }
                )
            }
        } else {
            _state.update { it.copy(error = "حذف پلی‌لیست انجام نشد") }
        }
    }

    /**
     * The queue is rebuilt from the whole current visibleSongs list and starts at the tapped song.
     * A song outside that list is ignored.
     */
    fun play(song: LocalSong) {
        val queue = _state.value.visibleSongs
        val index = queue.indexOfFirst { it.id == song.id }.takeIf { it >= 0 } ?: return
        player.setMediaItems(queue.map { it.toMediaItem() }, index, 0L)
        player.prepare()
        player.play()
        _state.update { it.copy(currentSong = song, position = 0L, duration = song.duration, error = null) }
        savePlaybackState()
    }

    /**
     * With nothing loaded it starts the first visible song, and it does nothing if the list is
     * empty. Otherwise it toggles between pause and resume.
     */
    fun playPause() {
        if (player.currentMediaItem == null) {
            val firstSong = _state.value.visibleSongs.firstOrNull()
            if (firstSong != null) play(firstSong)
        } else if (player.isPlaying) {
            player.pause()
        } else {
            startPreparedPlayback()
        }
    }

    /**
     * When there is no next item, it wraps to the first item in the active order (shuffled or
     * not). It prepares again in case an error left the player idle.
     */
    fun next() {
        if (player.hasNextMediaItem()) player.seekToNextMediaItem()
        else if (player.mediaItemCount > 0) player.seekTo(player.currentTimeline.getFirstWindowIndex(player.shuffleModeEnabled), 0L)
        prepareAfterNavigation()
    }

    /**
     * More than 3 s into a song it restarts that song; otherwise it goes to the previous item, or
     * wraps to the last one when already at the first.
     */
    fun previous() {
        when {
            player.currentPosition > 3_000L -> player.seekTo(0L)
            player.hasPreviousMediaItem() -> player.seekToPreviousMediaItem()
            player.mediaItemCount > 0 -> player.seekTo(player.currentTimeline.getLastWindowIndex(player.shuffleModeEnabled), 0L)
        }
        prepareAfterNavigation()
    }

    /**
     * Clamped to the duration held in state. Example: duration 180,000 and a request for 200,000
     * seeks to 180,000. While duration is 0, every seek goes to 0.
     */
    fun seekTo(position: Long) {
        player.seekTo(position.coerceIn(0L, _state.value.duration.coerceAtLeast(0L)))
        savePlaybackState()
    }

    /**
     * Unlike playPause, this never starts playback.
     */
    fun pause() {
        if (player.isPlaying) player.pause()
    }

    fun resume() {
        if (player.currentMediaItem == null) {
            _state.value.visibleSongs.firstOrNull()?.let(::play)
        } else {
            startPreparedPlayback()
        }
    }

    /**
     * A player in STATE_ENDED is first moved back to its default position so that play() has
     * something to play. It is also prepared if it is idle.
     */
    private fun startPreparedPlayback() {
        if (player.playbackState == Player.STATE_ENDED) player.seekToDefaultPosition()
        prepareAfterNavigation()
        player.play()
    }

    /**
     * Preparing is needed only in STATE_IDLE, for example after a playback error; an empty queue
     * is left alone.
     */
    private fun prepareAfterNavigation() {
        if (player.mediaItemCount <= 0 || player.playbackState != Player.STATE_IDLE) return
        player.prepare()
    }

    /**
     * The player's value is read back, so state and prefs always store what the player actually
     * holds.
     */
    fun toggleShuffle() {
        player.shuffleModeEnabled = !player.shuffleModeEnabled
        _state.update { it.copy(shuffle = player.shuffleModeEnabled) }
        prefs.edit().putBoolean(KEY_SHUFFLE, player.shuffleModeEnabled).apply()
    }

    /**
     * Cycles OFF to ALL to ONE and back to OFF; any unexpected value also returns to OFF.
     */
    fun cycleRepeatMode() {
        player.repeatMode = when (player.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
        _state.update { it.copy(repeatMode = player.repeatMode) }
        prefs.edit().putInt(KEY_REPEAT_MODE, player.repeatMode).apply()
    }

    fun cycleVisualizer() {
        // Wraps 3 back to 0, matching the clamp applied at load.
        val mode = (_state.value.visualizerMode + 1) % 4
        _state.update { it.copy(visualizerMode = mode) }
        prefs.edit().putInt(KEY_VISUALIZER_MODE, mode).apply()
    }

    fun toggleFavoriteSong(song: LocalSong) {
        val favorites = _state.value.favoriteSongIds.toMutableSet()
        // add returns false when the id is already present, and in that case the id is removed
        // instead.
        if (!favorites.add(song.id)) favorites.remove(song.id)
        _state.update { it.copy(favoriteSongIds = favorites) }
        prefs.edit().putStringSet(KEY_FAVORITE_SONG_IDS, favorites.map(Long::toString).toSet()).apply()
    }

    fun dismissError() {
        _state.update { it.copy(error = null) }
    }

    /**
     * Goes through playPause so that a play request with no queue still starts the first visible
     * song.
     */
    private fun playIfPaused() {
        if (!player.isPlaying) playPause()
    }

    private fun pauseIfPlaying() {
        if (player.isPlaying) playPause()
    }

    /**
     * Position comes from state, which the polling loop refreshes every 500 ms, so it can lag
     * slightly. Speed is 1 while playing and 0 otherwise.
     */
    private fun updateMediaSession() {
        val playbackState = if (_state.value.isPlaying) {
            PlaybackState.STATE_PLAYING
        } else {
            PlaybackState.STATE_PAUSED
        }
        mediaSession.setPlaybackState(
            PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                        PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_STOP or
                        PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackState.ACTION_SEEK_TO
                )
                .setState(
                    playbackState,
                    _state.value.position,
                    if (_state.value.isPlaying) 1f else 0f
                )
                .build()
        )
    }

    private fun restorePlaybackIfNeeded() {
        // The flag is set before any checks, so a first scan that finds no saved song still blocks
        // every later restore.
        if (playbackRestored) return
        playbackRestored = true
        val queue = _state.value.visibleSongs
        val savedSongId = prefs.getLong(KEY_CURRENT_SONG_ID, -1L)
        // Restores only when the saved song is in the current visibleSongs list; otherwise the
        // player stays empty.
        val index = queue.indexOfFirst { it.id == savedSongId }.takeIf { it >= 0 } ?: return
        val song = queue[index]
        // Clamped to the song's duration. Example: 250,000 saved with a duration of 240,000 gives
        // 240,000; a duration of 0 gives 0.
        val savedPosition = prefs.getLong(KEY_POSITION, 0L)
            .coerceIn(0L, song.duration.coerceAtLeast(0L))
        val wasPlaying = prefs.getBoolean(KEY_WAS_PLAYING, false)
        restoringPlayback = true
        player.setMediaItems(queue.map { it.toMediaItem() }, index, savedPosition)
        player.prepare()
        _state.update {
            it.copy(currentSong = song, position = savedPosition, duration = song.duration, error = null)
        }
        restoringPlayback = false
        // play() fires onIsPlayingChanged, which saves the state; a paused restore saves
        // explicitly instead.
        if (wasPlaying) player.play() else savePlaybackState()
        updateMediaSession()
    }

    private fun savePlaybackState() {
        // Falls back to the song in state, then to -1 when nothing is loaded; restore finds no
        // match for -1.
        val songId = player.currentMediaItem?.mediaId?.toLongOrNull()
            ?: _state.value.currentSong?.id
            ?: -1L
        prefs.edit()
            .putLong(KEY_CURRENT_SONG_ID, songId)
            .putLong(KEY_POSITION, player.currentPosition.coerceAtLeast(0L))
            .putBoolean(KEY_WAS_PLAYING, player.isPlaying)
            .putBoolean(KEY_SHUFFLE, player.shuffleModeEnabled)
            .putInt(KEY_REPEAT_MODE, player.repeatMode)
            .apply()
    }

    /**
     * The mediaId holds the song id as a decimal string, which the listener and savePlaybackState
     * parse back.
     */
    private fun LocalSong.toMediaItem(): MediaItem = MediaItem.Builder()
        .setMediaId(id.toString())
        .setUri(uri)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .build()
        ).build()

    /**
     * Only rows flagged IS_MUSIC are included. Null titles or artists become empty strings, and a
     * null cursor gives an empty list.
     */
    private fun readSongs(): List<LocalSong> {
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DURATION
        )
        val songs = mutableListOf<LocalSong>()
        getApplication<Application>().contentResolver.query(
            collection, projection, "${MediaStore.Audio.Media.IS_MUSIC} != 0", null,
            "${MediaStore.Audio.Media.TITLE} ASC"
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val titleCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val artistCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val durationCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idCol)
                songs += LocalSong(
                    id = id,
                    title = cursor.getString(titleCol).orEmpty(),
                    artist = cursor.getString(artistCol).orEmpty(),
                    duration = cursor.getLong(durationCol),
                    uri = ContentUris.withAppendedId(collection, id).toString()
                )
            }
        }
        return songs
    }

    /**
     * Malformed JSON gives an empty list. Parsed entries go through safePlaylists because Gson can
     * leave nulls in fields declared non-null.
     */
    private fun loadPlaylists(): List<LocalPlaylist> = runCatching {
        val type = object : TypeToken<List<LocalPlaylist>>() {}.type
        (gson.fromJson<List<LocalPlaylist>>(prefs.getString(KEY_ITEMS, "[]"), type).orEmpty())
            .let(::safePlaylists)
    }.getOrDefault(emptyList())

    /**
     * Order matters: blocking saves first, dropping any pending recovery, saving while the player
     * can still report its position, and only then releasing.
     */
    override fun onCleared() {
        clearing = true
        recoveryHandler.removeCallbacksAndMessages(null)
        savePlaybackState()
        player.release()
        mediaSession.release()
    }

    /**
     * Unreadable or malformed stored JSON yields no folder songs instead of failing the scan.
     */
    private fun loadFolderSongs(): List<LocalSong> = runCatching {
        val type = object : TypeToken<List<LocalSong>>() {}.type
        gson.fromJson<List<LocalSong>>(prefs.getString(KEY_FOLDER_SONGS, "[]"), type).orEmpty()
    }.getOrDefault(emptyList())

    /**
     * Walks the tree depth-first through the local visit function, recursing into every directory.
     * The title falls back to a default name when the root has none or it is blank.
     */
    private fun readFolderSongs(treeUri: Uri): Pair<String, List<LocalSong>> {
        val resolver = getApplication<Application>().contentResolver
        val rootId = DocumentsContract.getTreeDocumentId(treeUri)
        var folderTitle: String? = null
        resolver.query(
            DocumentsContract.buildDocumentUriUsingTree(treeUri, rootId),
            arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null
        )?.use { root ->
            if (root.moveToFirst()) folderTitle = root.getString(0)
        }
        val collected = mutableListOf<LocalSong>()
        fun visit(documentId: String) {
            resolver.query(
                DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId),
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE
                ), null, null, null
            )?.use { children ->
                while (children.moveToNext()) {
                    val childId = children.getString(0)
                    val name = children.getString(1).orEmpty()
                    val mime = children.getString(2).orEmpty()
                    when {
                        mime == DocumentsContract.Document.MIME_TYPE_DIR -> visit(childId)
                        isAudioFile(name, mime) -> {
                            val fileUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, childId)
                            collected += fileUri.toFolderSong(name)
                        }
                    }
                }
            }
        }
        visit(rootId)
        return (folderTitle?.takeIf { it.isNotBlank() } ?: "پوشه موسیقی") to
            collected.distinctBy { it.uri }
    }

    /**
     * Either check is enough. Example: "Song.MP3" with mime application/octet-stream matches
     * through its lowercased extension; a name with no dot yields "" and relies on the mime type
     * alone.
     */
    private fun isAudioFile(name: String, mimeType: String): Boolean =
        mimeType.startsWith("audio/") || name.substringAfterLast('.', "").lowercase(Locale.ROOT) in
            setOf("mp3", "m4a", "aac", "wav", "ogg", "flac", "opus", "wma")

    private fun Uri.toFolderSong(fileName: String): LocalSong {
        val uriString = toString()
        val displayName = fileName.ifBlank { "فایل صوتی" }
        // Only the last extension is removed, so "a.b.mp3" becomes "a.b"; a name without a dot
        // stays whole.
        val cleanTitle = displayName.substringBeforeLast('.', displayName)
        // Duration is read from the file itself and becomes 0 when the retriever fails or has no
        // value; the retriever is released either way.
        val duration = runCatching {
            MediaMetadataRetriever().run {
                try {
                    setDataSource(getApplication<Application>(), this@toFolderSong)
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                } finally {
                    release()
                }
            }
        }.getOrDefault(0L)
        // The uri hash fills the high 32 bits and the name hash is xored in. OR with
        // Long.MIN_VALUE sets the sign bit, so folder ids are always negative and repeat for the
        // same uri and name.
        return LocalSong(
            id = ((uriString.hashCode().toLong() shl 32) xor displayName.hashCode().toLong()) or Long.MIN_VALUE,
            title = cleanTitle,
            artist = "فایل پوشه",
            duration = duration,
            uri = uriString
        )
    }

    /**
     * Keys in the music_playlists preferences file; KEY_ITEMS holds the playlists JSON.
     */
    companion object {
        private const val TAG = "CarMusicPlayer"
        private const val KEY_ITEMS = "items"
        private const val KEY_FOLDER_SONGS = "folder_songs"
        private const val KEY_SELECTED_PLAYLIST = "selected_playlist"
        private const val KEY_CURRENT_SONG_ID = "current_song_id"
        private const val KEY_POSITION = "position"
        private const val KEY_WAS_PLAYING = "was_playing"
        private const val KEY_SHUFFLE = "shuffle"
        private const val KEY_REPEAT_MODE = "repeat_mode"
        private const val KEY_FAVORITE_SONG_IDS = "favorite_song_ids"
        private const val KEY_VISUALIZER_MODE = "visualizer_mode"
    }
}

/**
 * Normalizes playlist payloads before the music UI touches them.  Fields can
 * be null despite Kotlin's non-null types, so every collection is cleaned
 * here.  Among playlists with the same name, the first one is kept.
 */
fun safePlaylists(items: List<LocalPlaylist?>): List<LocalPlaylist> =
    items
        .filterNotNull()
        .filter { !it.name.isNullOrBlank() }
        .map { playlist ->
            playlist.copy(
                songIds = playlist.songIds
                    .orEmpty()
                    .filterNotNull()
                    .distinct(),
            )
        }
        .distinctBy { it.name }
