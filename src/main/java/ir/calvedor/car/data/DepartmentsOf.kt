/*
 * Fetches an organization's departments from the API and passes the requireData result through
 * safeDepartments.
 */
package ir.calvedor.car.data

suspend fun departmentsOf(
    repository: Repository,
    organizationId: String,
): List<Department> {
    return safeDepartments(
        items = repository.api.departments(organizationId = organizationId).requireData(),
    )
}
