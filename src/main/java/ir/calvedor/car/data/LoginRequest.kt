package ir.calvedor.car.data

/**
 * Request body for login with username and password.
 */
data class LoginRequest(
    val username: String,
    val password: String,
)
