/*
 * Wraps a single refresh token string in an immutable data class.
 */
package ir.calvedor.car.data

data class RefreshRequest(val refreshToken: String)
