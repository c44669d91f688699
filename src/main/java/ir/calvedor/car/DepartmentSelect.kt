package ir.calvedor.car

import ir.calvedor.car.data.Department

/**
 * Function object that asks the view model to load the department's ports.
 */
internal class DepartmentSelect(
    private val viewModel: CarViewModel,
    private val department: Department,
) : () -> Unit {
    override fun invoke() {
        viewModel.openDepartment(department)
    }
}
