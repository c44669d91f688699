/*
 * Holds an immutable snapshot of the player's library, playlists, selection, playback progress,
 * settings and scan state, from which visibleSongs derives the list to show.
 */
package ir.calvedor.car

data class MusicUiState(
    val songs:           List<LocalSong>     = emptyList(),
    val playlists:       List<LocalPlaylist> = emptyList(),
    val selectedPlaylist:String?             = null,
    val currentSong:     LocalSong?          = null,
    val isPlaying:       Boolean             = false,
    val position:        Long                = 0L,
    val duration:        Long                = 0L,
    val shuffle:         Boolean             = false,
    val repeatMode:      Int                 = 0,
    val visualizerMode:  Int                 = 0,
    val favoriteSongIds: Set<Long>           = emptySet(),
    val scanning:        Boolean             = false,
    val error:           String?             = null
) {
    /**
     * Keeps library order, showing only songs whose ids belong to the playlist named
     * selectedPlaylist; if no playlist name matches, every song is shown.
     */
    val visibleSongs: List<LocalSong>
        get() = playlists.find { it.name == selectedPlaylist }?.songIds
            ?.let { ids -> songs.filter { it.id in ids } }
            ?: songs
}
