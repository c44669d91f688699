/*
 * Holds a user's name and photo URL, both defaulting to empty strings.
 */
package ir.calvedor.car.data

data class UserProfile(
    val fullName: String = "",
    val photoUrl: String = ""
)
