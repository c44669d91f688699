package ir.calvedor.car

import androidx.media3.common.Player

/**
 * Removes the current item from the queue.  Returns true only when another
 * item remains and has been prepared; an empty queue returns false.
 */
fun skipFailedMusicItem(player: Player): Boolean {
    if (player.mediaItemCount == 0) return false

    val wasPlaying = player.playWhenReady
    val failedItemIndex = player.currentMediaItemIndex
    player.removeMediaItem(failedItemIndex)

    if (player.mediaItemCount == 0) {
        player.pause()
        return false
    }

    // Restart from the item the player moved to after the removal.
    player.seekTo(player.currentMediaItemIndex.coerceIn(0, player.mediaItemCount - 1), 0L)
    player.prepare()
    if (wasPlaying) player.play() else player.pause()
    return true
}
