/*
 * Shows a modal dialog for one CommandResult and works out three things from its kind. successful
 * holds only for FIRMWARE_CONFIRMED. terminal holds for every kind except QUEUED and REQUEST_SENT.
 * The accent colour comes from those two flags. A successful result closes itself after a short
 * delay, while back presses and outside taps close the dialog only once it is terminal. The body
 * comes from CommandResultDialogContent, whose returned composable is called at once.
 * CommandProgressRow draws one stage and DismissLabel the close text.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay

/**
 * Shows the stages of a port command. A confirmed command closes by itself after a moment; a
 * failed one waits for the close button.
 */
@Composable
internal fun CommandResultDialog(
    result: CommandResult,
    onDismiss: () -> Unit,
) {
    // FIRMWARE_CONFIRMED is neither QUEUED nor REQUEST_SENT, so every successful result is also
    // terminal.
    val successful = result.kind == CommandResultKind.FIRMWARE_CONFIRMED
    // SEND_FAILED and any other kind outside the two in-flight kinds count as terminal.
    val terminal = result.kind != CommandResultKind.QUEUED && result.kind != CommandResultKind.REQUEST_SENT
    // The accent is primary for a confirmed command, error for any other terminal kind, and
    // tertiary while the command is still in flight.
    val accent = when {
        successful -> MaterialTheme.colorScheme.primary
        terminal -> MaterialTheme.colorScheme.error
        else -> MaterialTheme.colorScheme.tertiary
    }
    // Reading through this state means the delayed call uses the latest onDismiss the caller
    // passed, not the one captured when the effect started.
    val currentOnDismiss = rememberUpdatedState(onDismiss)
    // The effect is keyed on result.id, so a result with a new id cancels any pending delay and
    // starts again. Recompositions for the same id leave a running timer alone.
    LaunchedEffect(result.id) {
        if (successful) {
            // The dialog waits 1500 ms before closing itself.
            delay(1_500)
            currentOnDismiss.value()
        }
    }
    // Until the result is terminal, back and outside taps do nothing, so the dialog cannot be
    // closed in the middle of a command.
    Dialog(onDismissRequest = { if (terminal) onDismiss() }) {
        Surface(shape = RoundedCornerShape(28.dp), color = MaterialTheme.colorScheme.surface) {
            // failedToSend picks out SEND_FAILED from the other terminal kinds. The trailing ()
            // calls the composable that the builder returns.
            CommandResultDialogContent(
                failedToSend = result.kind == CommandResultKind.SEND_FAILED,
                result = result,
                terminal = terminal,
                successful = successful,
                dismiss = onDismiss,
                accent = accent,
            )()
        }
    }
}

/** One stage of the command: its state icon, title and detail. */
@Composable
internal fun CommandProgressRow(title: String, detail: String, state: CommandProgressState) {
    // Only DONE and FAILED take the accent-like colours. WAITING is muted, and its detail line
    // uses the same muted colour in every state.
    val color = when (state) {
        CommandProgressState.DONE -> MaterialTheme.colorScheme.primary
        CommandProgressState.WAITING -> MaterialTheme.colorScheme.onSurfaceVariant
        CommandProgressState.FAILED -> MaterialTheme.colorScheme.error
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = when (state) {
                CommandProgressState.DONE -> Icons.Rounded.CheckCircle
                CommandProgressState.WAITING -> Icons.Rounded.Schedule
                CommandProgressState.FAILED -> Icons.Rounded.Error
            },
            contentDescription = null,
            tint = color,
            modifier = Modifier.size(24.dp),
        )
        // A 12dp gap separates the 24dp state icon from the two text lines.
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = color, style = MaterialTheme.typography.titleSmall)
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun DismissLabel() {
    Text("بستن")
}
