/*
 * Runs a port command in order: submitAndConfirm receives the submitted callback and returns a
 * finisher, confirmed runs next, then the finisher, whose errors other than cancellation reach
 * localFailure.
 */
package ir.calvedor.car

import java.util.concurrent.CancellationException

suspend fun executeConfirmedPortCommand(
    submitAndConfirm: suspend (() -> Unit) -> (() -> Unit),
    submitted: () -> Unit,
    confirmed: () -> Unit,
    localFailure: (Exception) -> Unit
) {
    val finish = submitAndConfirm(submitted)
    confirmed()
    try {
        finish()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        localFailure(exception)
    }
}
