package ir.calvedor.car

import androidx.compose.runtime.compositionLocalOf

/** True when the dashboard artwork fills the whole page (HeadUnitSettings.fullDashboardArtwork). */
internal val LocalFullDashboardArtwork = compositionLocalOf { false }
