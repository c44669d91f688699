/*
 * Gson model of a department with id, name and category, each empty by default, accepting
 * capitalized keys.
 */
package ir.calvedor.car.data

import com.google.gson.annotations.SerializedName

data class Department(
  @SerializedName(value = "id", alternate = ["Id"]) val id: String = "",
  @SerializedName(value = "name", alternate = ["Name"]) val name: String = "",
  @SerializedName(value = "category", alternate = ["Category"]) val category: String = ""
)
