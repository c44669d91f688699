/*
 * Forwards each entered OTP string to the view model as a callback.
 */
package ir.calvedor.car

internal class LoginScreenSetOtp(
    private val viewModel: CarViewModel
) : (String) -> Unit {
    override fun invoke(otp: String) {
        viewModel.setOtp(otp)
    }
}
