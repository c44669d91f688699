/*
 * Wraps MusicPlayerViewModel.previous() as a no-argument function value for any () -> Unit
 * parameter.
 */
package ir.calvedor.car

internal class PreviousTrackAction(
    private val viewModel: MusicPlayerViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.previous()
    }
}
