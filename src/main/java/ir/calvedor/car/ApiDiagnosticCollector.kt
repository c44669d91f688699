/*
 * Copies each emitted API request diagnostic, null included, into the view model's state as
 * lastApiRequest and leaves every other state field as it was.
 */
package ir.calvedor.car

import ir.calvedor.car.data.ApiRequestDiagnostic

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ApiDiagnosticCollector(
    private val model: CarViewModel
) : FlowCollector<ApiRequestDiagnostic?> {

    override suspend fun emit(value: ApiRequestDiagnostic?) {

        model._state.update {
            it.copy(
                lastApiRequest = value
            )
        }

    }

}
