package ir.calvedor.car

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The two halves of the sound page: the command result sounds (soundResults true) or the voice
 * command toggles (false). Selecting a segment writes straight into soundResults.
 */
@Composable
internal fun SingleChoiceSegmentedButtonRowScope.soundResultsSegments(
    soundResults: MutableState<Boolean>,
) {
    SegmentedButton(
        selected = soundResults.value,
        onClick = { soundResults.value = true },
        shape = SegmentedButtonDefaults.itemShape(0, 2),
    ) { Text("صدای نتیجه فرمان") }
    SegmentedButton(
        selected = !soundResults.value,
        onClick = { soundResults.value = false },
        shape = SegmentedButtonDefaults.itemShape(1, 2),
    ) { Text("فرمان صوتی") }
}
