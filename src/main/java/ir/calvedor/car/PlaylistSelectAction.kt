package ir.calvedor.car

/**
 * Selects the playlist; tapping the selected one again clears the selection, which shows all
 * songs.
 */
internal class PlaylistSelectAction(
    private val viewModel: MusicPlayerViewModel,
    private val playlist: LocalPlaylist,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectPlaylist(playlist.name.takeUnless { it == viewModel.state.value.selectedPlaylist })
    }
}
