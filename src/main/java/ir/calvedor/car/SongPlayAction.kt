package ir.calvedor.car

/**
 * Holds the view model reference and plays one song from the visible list.
 */
internal class SongPlayAction(
    private val viewModel: MusicPlayerViewModel,
    private val song: LocalSong,
) : () -> Unit {
    override fun invoke() {
        viewModel.play(song)
    }
}
