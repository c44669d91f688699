/*
 * Request body carrying only the mobile number for requestLoginOtp.
 */
package ir.calvedor.car.data

data class LoginOtpRequest(val mobile: String)
