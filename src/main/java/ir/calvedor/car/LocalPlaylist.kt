/*
 * Playlist with a name and ordered song ids, both defaulting to empty.
 */
package ir.calvedor.car

data class LocalPlaylist(
    val name: String = "",
    val songIds: List<Long> = emptyList(),
)
