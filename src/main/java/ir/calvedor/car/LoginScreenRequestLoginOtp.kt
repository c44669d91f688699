/*
 * Adapts the view model's login OTP request to a no-argument callback.
 */
package ir.calvedor.car

internal class LoginScreenRequestLoginOtp(
    private val viewModel: CarViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.requestLoginOtp()
    }
}
