/*
 * Lists the two login steps, MOBILE declared before OTP.
 */
package ir.calvedor.car

enum class LoginStep { MOBILE, OTP }
