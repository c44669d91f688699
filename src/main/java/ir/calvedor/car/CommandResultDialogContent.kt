/*
 * Draws the body of a command-result dialog: a header with an icon tile, a status title and the
 * port name, then two progress rows, one for sending the request and one for the firmware's
 * answer, and a dismiss button at the end in some cases. The constructor fixes the outcome flags,
 * the result, the dismiss callback and the accent colour, and invoke must be called from
 * composition to draw them. Each piece of text and each row state is picked from successful, then
 * failedToSend, then result.kind, in that order.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Every field is a read-only property set at construction, and invoke only reads them.
 */
internal class CommandResultDialogContent(
    private val failedToSend: Boolean,
    private val result: CommandResult,
    private val terminal: Boolean,
    private val successful: Boolean,
    private val dismiss: () -> Unit,
    private val accent: Color,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(horizontal = 24.dp, vertical = 22.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The tile uses the accent colour at 13% alpha as its background, so the icon
                // keeps the full accent and stands out against it.
                Surface(Modifier.size(50.dp), shape = RoundedCornerShape(17.dp), color = accent.copy(alpha = 0.13f)) { CommandResultIcon(successful, terminal, accent) }
                Spacer(Modifier.width(14.dp))
                // Weight 1f gives this column the width left over after the 50dp tile and the 14dp
                // spacer, and the port name is cut to one line.
                Column(Modifier.weight(1f)) {
                    // successful comes before failedToSend, so a successful result shows the
                    // success title whatever its kind. The else branch also catches SEND_FAILED
                    // and FIRMWARE_CONFIRMED when neither flag is set.
                    Text(if (successful) "فرمان با موفقیت اجرا شد" else if (failedToSend) "ارسال فرمان ناموفق بود" else when (result.kind) { CommandResultKind.FIRMWARE_FAILED -> "اجرای فرمان ناموفق بود"; CommandResultKind.FIRMWARE_UNRESPONSIVE -> "نتیجه فرمان نامشخص است"; CommandResultKind.QUEUED -> "فرمان در صف ارسال است"; else -> "در حال اجرای فرمان" }, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
                    Text(result.portName, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                }
            }
            Spacer(Modifier.height(20.dp))
            // failedToSend is checked before the kind. A QUEUED result with failedToSend set shows
            // FAILED, with result.detail or the fallback text. Any kind other than QUEUED shows
            // DONE.
            CommandProgressRow(if (failedToSend) "ارسال درخواست ناموفق بود" else if (result.kind == CommandResultKind.QUEUED) "فرمان در صف است" else "درخواست با موفقیت ارسال شد", if (failedToSend) result.detail ?: "ارتباط شبکه را بررسی کنید" else if (result.kind == CommandResultKind.QUEUED) "در حال آماده‌سازی شبکه و اعتبار نشست" else "فرمان به سرویس تحویل داده شد", if (failedToSend) CommandProgressState.FAILED else if (result.kind == CommandResultKind.QUEUED) CommandProgressState.WAITING else CommandProgressState.DONE)
            Spacer(Modifier.height(12.dp))
            // The first two whens have no else, so they must cover every CommandResultKind, and
            // adding a kind fails to compile until it is handled here. Only FIRMWARE_CONFIRMED
            // shows done; QUEUED and REQUEST_SENT wait; the rest fail.
            CommandProgressRow(when (result.kind) { CommandResultKind.FIRMWARE_CONFIRMED -> "تأیید firmware دریافت شد"; CommandResultKind.FIRMWARE_FAILED -> "firmware اجرای ناموفق را اعلام کرد"; CommandResultKind.FIRMWARE_UNRESPONSIVE -> "تأیید firmware دریافت نشد"; CommandResultKind.SEND_FAILED -> "در انتظار ارسال درخواست"; CommandResultKind.QUEUED -> "در انتظار ارتباط با سرور"; CommandResultKind.REQUEST_SENT -> "در انتظار تأیید firmware" }, when (result.kind) { CommandResultKind.FIRMWARE_CONFIRMED -> "دستگاه فرمان را دریافت و اجرا کرد"; CommandResultKind.FIRMWARE_FAILED -> result.detail ?: "دستگاه فرمان را دریافت کرد، اما نتوانست آن را اجرا کند"; CommandResultKind.FIRMWARE_UNRESPONSIVE -> result.detail ?: "نتیجه اجرا مشخص نیست؛ پیش از تلاش مجدد وضعیت تجهیز را بررسی کنید"; CommandResultKind.SEND_FAILED -> "به‌دلیل خطای ارسال، فرمان به دستگاه نرسید"; CommandResultKind.QUEUED -> "فرمان ثبت شده و هنوز به سرور ارسال نشده است"; CommandResultKind.REQUEST_SENT -> "لطفاً چند لحظه صبر کنید" }, when (result.kind) { CommandResultKind.FIRMWARE_CONFIRMED -> CommandProgressState.DONE; CommandResultKind.QUEUED, CommandResultKind.REQUEST_SENT -> CommandProgressState.WAITING; else -> CommandProgressState.FAILED })
            // The button appears only when the result is terminal and not successful. A dialog
            // that succeeded or is still running gets no button here.
            if (terminal && !successful) { Spacer(Modifier.height(14.dp)); TextButton(dismiss, Modifier.align(Alignment.End)) { DismissLabel() } }
        }
    }
}
