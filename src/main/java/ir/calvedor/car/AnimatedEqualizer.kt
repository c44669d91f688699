package ir.calvedor.car

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color

/**
 * Bars that rise and fall while playing and rest low while stopped. Mode 1 draws 5 wide bars from
 * the bottom, mode 2 nine thin bars from the bottom, and mode 3 seven bars mirrored about the
 * middle line.
 */
@Composable
internal fun AnimatedEqualizer(mode: Int, playing: Boolean, modifier: Modifier = Modifier) {
    val barCount = when (mode) {
        1 -> 5
        2 -> 9
        else -> 7
    }
    val transition = rememberInfiniteTransition(label = "equalizer")
    // Each bar gets its own period, so the bars never move in step.
    val levels = List(barCount) { index ->
        transition.animateFloat(
            initialValue = 0.15f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(420 + index * 137 % 360), RepeatMode.Reverse),
            label = "equalizer-bar",
        )
    }
    Canvas(modifier) {
        val slot = size.width / barCount
        val barWidth = slot * if (mode == 2) 0.4f else 0.6f
        levels.forEachIndexed { index, level ->
            val barHeight = size.height * if (playing) level.value else 0.15f
            val top = if (mode >= 3) (size.height - barHeight) / 2 else size.height - barHeight
            drawRoundRect(
                color = Color(0xFF55E2C0),
                topLeft = Offset(index * slot + (slot - barWidth) / 2, top),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(barWidth / 2),
            )
        }
    }
}
