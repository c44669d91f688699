/*
 * Holds one track's id, title, artist, duration and URI string.
 */
package ir.calvedor.car

data class LocalSong(val id: Long, val title: String, val artist: String, val duration: Long, val uri: String)
