package ir.calvedor.car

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
