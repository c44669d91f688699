/*
 * Request body carrying the mobile number and the OTP to confirm.
 */
package ir.calvedor.car.data

data class LoginOtpConfirmationRequest(
    val mobile: String,
    val otp: String,
)
