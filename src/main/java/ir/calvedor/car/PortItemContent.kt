package ir.calvedor.car

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import ir.calvedor.car.data.Port

// Re-runs the port item composable with its captured arguments when its scope recomposes.
class PortItemContent(
    @JvmField val port: Port,
    @JvmField val isSelected: Boolean,
    @JvmField val isActive: Boolean,
    @JvmField val isEnabled: Boolean,
    @JvmField val onClick: (Port) -> Unit,
    @JvmField val onLongClick: ((Port) -> Unit)?,
    @JvmField val leadingContent: @Composable () -> Unit,
    @JvmField val onToggle: (Boolean) -> Unit,
    @JvmField val trailingContent: @Composable (() -> Unit)?,
    @JvmField val isPinned: Boolean,
    @JvmField val showDivider: Boolean,
    @JvmField val modifier: Modifier,
    @JvmField val isExpanded: Boolean,
    @JvmField val changedFlags: Int,
    @JvmField val changedFlags1: Int,
    @JvmField val defaultFlags: Int
) : (Composer, Int) -> Unit {
    /**
     * onLongClick and trailingContent are nullable and are forwarded as-is, so null reaches
     * recomposePortItem unchanged. The captured modifier is reused rather than rebuilt. The two
     * change-flag Ints and defaultFlags belong to this exact thirteen-argument order.
     */
    override fun invoke(composer: Composer, changed: Int) = recomposePortItem(
        port = port,
        isSelected = isSelected,
        isActive = isActive,
        isEnabled = isEnabled,
        onClick = onClick,
        onLongClick = onLongClick,
        leadingContent = leadingContent,
        onToggle = onToggle,
        trailingContent = trailingContent,
        isPinned = isPinned,
        showDivider = showDivider,
        modifier = modifier,
        isExpanded = isExpanded,
        changedFlags = changedFlags,
        changedFlags1 = changedFlags1,
        defaultFlags = defaultFlags,
        composer = composer,
        changed = changed
    )
}
