/*
 * Wraps the view model's mobile-edit action as a no-argument callback.
 */
package ir.calvedor.car

internal class LoginScreenEditMobile(
    private val viewModel: CarViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.editMobile()
    }
}
