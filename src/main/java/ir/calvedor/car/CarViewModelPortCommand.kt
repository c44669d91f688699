/*
 * Runs one port command for CarViewModel. It marks the port id pending, waits for session
 * validation and connectivity, then hands the caller's submit-and-confirm block to
 * executeConfirmedPortCommand. Each stage (queued, sent, confirmed) and each failure type goes
 * through reportCommandResult. The pending id is removed in finally, so the port can be commanded
 * again whatever the outcome.
 */
package ir.calvedor.car

import ir.calvedor.car.data.DeviceCommandFailedException
import ir.calvedor.car.data.DeviceUnresponsiveException
import ir.calvedor.car.data.SessionExpiredException
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun CarViewModel.runPortCommand(
    id: String,
    block: suspend (() -> Unit) -> (() -> Unit),
    portName: String,
) {
    // A refused command returns here, before try, so it never enters pendingPortIds and reports
    // nothing.
    if (!commandCanStart(id, _state.value.pendingPortIds)) return
    // Captured before any suspension, so results are shown only while this same user is still
    // signed in.
    val username = currentUsername
    _state.update { it.copy(pendingPortIds = it.pendingPortIds + id, error = null) }
    reportCommandResult(username, portName, CommandResultKind.QUEUED)
    try {
        // Let any running session validation finish before sending the command.
        sessionValidationJob?.join()
        // Waits up to 15 seconds. If the device network is validated, the server is blamed with
        // ConnectException; otherwise NoRouteToHostException is thrown. Both are IOExceptions and
        // end as SEND_FAILED below.
        if (!connectionMonitor.awaitConnected(timeoutMs = 15_000)) {
            if (deviceConnectivityMonitor.state.value.validated) {
                throw ConnectException("سرور هنوز آماده نیست")
            }
            throw NoRouteToHostException("شبکه هنوز آماده نیست")
        }
        repository.prepareSavedSession()
        executeConfirmedPortCommand(
            submitAndConfirm = block,
            submitted = { reportCommandResult(username, portName, CommandResultKind.REQUEST_SENT) },
            confirmed = { reportCommandResult(username, portName, CommandResultKind.FIRMWARE_CONFIRMED) },
            localFailure = {
                _state.update {
                    // The firmware already confirmed, so a local save failure only sets a message
                    // and is not reported as a failed command.
                    it.copy(
                        message = "دستگاه اجرای فرمان را تأیید کرد؛ ذخیره\u0654 وضعیت روی ضبط کامل نشد",
                    )
                }
            },
        )
    } catch (cancelled: CancellationException) {
        // Rethrown first so cancellation propagates instead of falling into the generic Exception
        // branch as a send failure.
        throw cancelled
    } catch (expired: SessionExpiredException) {
        reportCommandResult(
            username,
            portName,
            CommandResultKind.SEND_FAILED,
            userMessageFor(expired),
        )
        // Runs after the report, so the failure is shown before the session is torn down.
        expireSession()
    } catch (unresponsive: DeviceUnresponsiveException) {
        reportCommandResult(
            username,
            portName,
            CommandResultKind.FIRMWARE_UNRESPONSIVE,
            unresponsive.message,
        )
    } catch (failed: DeviceCommandFailedException) {
        reportCommandResult(
            username,
            portName,
            CommandResultKind.FIRMWARE_FAILED,
            failed.message,
        )
    } catch (error: IOException) {
        reportCommandResult(
            username,
            portName,
            CommandResultKind.SEND_FAILED,
            userMessageFor(error),
        )
    } catch (error: Exception) {
        reportCommandResult(
            username,
            portName,
            CommandResultKind.SEND_FAILED,
            userMessageFor(error),
        )
    } finally {
        _state.update { it.copy(pendingPortIds = it.pendingPortIds - id) }
    }
}

private fun CarViewModel.reportCommandResult(
    username: String,
    portName: String,
    kind: CommandResultKind,
    message: String? = null,
) {
    // A result is dropped if the user changed while the command was suspended.
    if (currentUsername == username) showCommandResult(kind, portName, message)
}
