/*
 * Wraps MusicPlayerViewModel.next() as a no-argument function value for any () -> Unit parameter.
 */
package ir.calvedor.car

internal class NextTrackAction(
    private val viewModel: MusicPlayerViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.next()
    }
}
