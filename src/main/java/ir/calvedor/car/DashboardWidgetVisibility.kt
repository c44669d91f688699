package ir.calvedor.car

/**
 * Which widgets the dashboard's widget rail shows. Stored by HeadUnitSettings.dashboardWidgets.
 */
internal data class DashboardWidgetVisibility(
    val clock: Boolean = true,
    val connection: Boolean = true,
    val music: Boolean = true,
)
