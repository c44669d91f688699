/*
 * Holds an organization record as read from JSON.
 */
package ir.calvedor.car.data

import com.google.gson.annotations.SerializedName

/**
 * Each field accepts either a lowercase or a capitalized JSON key.
 */
data class Organization(
    @SerializedName("id", alternate = ["Id"]) val id: String = "",
    @SerializedName("name", alternate = ["Name"]) val name: String = "",
    @SerializedName("address", alternate = ["Address"]) val address: String = "",
    @SerializedName("category", alternate = ["Category"]) val category: String = "",
)
