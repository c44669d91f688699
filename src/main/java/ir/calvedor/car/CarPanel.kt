package ir.calvedor.car

import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

/**
 * The panel background used behind the settings menu.
 */
@Composable
internal fun Modifier.carPanel(shape: Shape): Modifier =
    background(MaterialTheme.colorScheme.surfaceContainer, shape)
