/*
 * Forwards each entered mobile string to the view model as a callback.
 */
package ir.calvedor.car

internal class LoginScreenSetMobile(
    private val viewModel: CarViewModel
) : (String) -> Unit {
    override fun invoke(mobile: String) {
        viewModel.setMobile(mobile)
    }
}
