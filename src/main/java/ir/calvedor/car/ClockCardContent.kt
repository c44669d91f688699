/*
 * Renders a time string above a date string, centered in a padded column that fills the space the
 * caller gives it. The hero flag swaps both texts from theme colors to fixed light colors. Drawing
 * happens by invoking an instance with a ColumnScope receiver, so it must be called from inside a
 * Column's content.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Clock/date content of a card. */
internal class ClockCardContent(
    private val hero: Boolean,
    private val time: String,
    private val date: String,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Outside hero mode the time inherits whatever content color the surrounding
            // composition provides.
            Text(
                text = time,
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Black,
                color = if (hero) Color.White else LocalContentColor.current,
            )
            // The date is limited to one line, so a long date is cut off instead of wrapping under
            // the time.
            Text(
                text = date,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                color = if (hero) Color(0xFFD2E7E7) else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
    }
}
