/*
 * Holds one immutable snapshot of the app's screen state: the screen shown, the login and OTP
 * inputs, the organization OTP dialog, the loaded organizations, departments, ports and events
 * with their favourites, pending and sensitive port ids, server and device connectivity, request
 * diagnostics and the user profile. As a data class, a changed state can be produced with copy,
 * and the two favourite lists plus dashboardOrder feed the derived dashboardItems.
 */
package ir.calvedor.car

import ir.calvedor.car.data.ApiRequestDiagnostic
import ir.calvedor.car.data.Department
import ir.calvedor.car.data.DeviceConnectivity
import ir.calvedor.car.data.Organization
import ir.calvedor.car.data.OrganizationEvent
import ir.calvedor.car.data.Port
import ir.calvedor.car.data.PortUsage
import ir.calvedor.car.data.ServerConnection
import ir.calvedor.car.data.UserProfile

/**
 * Every property has a default, so CarUiState() with no arguments gives the starting state: the
 * LOGIN screen at the MOBILE step, empty text fields, no lists loaded, nothing selected, zero
 * resend countdowns and DISCONNECTED. Nullable fields such as error, message and commandResult use
 * null for nothing to show, and pendingPortIds and sensitivePortIds are sets, so each port id
 * appears at most once in each.
 */
data class CarUiState(
    val screen: Screen = Screen.LOGIN,
    val loading: Boolean = false,
    val validatingSession: Boolean = false,
    val username: String = "",
    val password: String = "",
    val loginStep: LoginStep = LoginStep.MOBILE,
    val otp: String = "",
    val otpResendSeconds: Int = 0,
    val organizationOtpVisible: Boolean = false,
    val organizationOtpMobile: String = "",
    val organizationOtpCode: String = "",
    val organizationOtpLoading: Boolean = false,
    val organizationOtpSent: Boolean = false,
    val organizationOtpResendSeconds: Int = 0,
    val organizationOtpError: String? = null,
    val organizations: List<Organization> = emptyList(),
    val departments: List<Department> = emptyList(),
    val ports: List<Port> = emptyList(),
    val favoritePorts: List<Port> = emptyList(),
    val events: List<OrganizationEvent> = emptyList(),
    val favoriteEvents: List<OrganizationEvent> = emptyList(),
    val dashboardOrder: List<String> = emptyList(),
    val selectedOrganization: Organization? = null,
    val selectedDepartment: Department? = null,
    val pendingPortIds: Set<String> = emptySet(),
    val sensitivePortIds: Set<String> = emptySet(),
    val pendingSensitiveCommand: PendingSensitiveCommand? = null,
    val error: String? = null,
    val message: String? = null,
    val connection: ServerConnection = ServerConnection.DISCONNECTED,
    val deviceConnectivity: DeviceConnectivity = DeviceConnectivity(),
    val commandResult: CommandResult? = null,
    val commandHistory: List<CommandLog> = emptyList(),
    val usage: List<PortUsage> = emptyList(),
    val lastServerRecovery: Long? = null,
    val lastSync: Long? = null,
    val sessionValidationStatus: String? = null,
    val lastApiRequest: ApiRequestDiagnostic? = null,
    val authMethod: String = "none",
    val activeDriver: String = "راننده اصلی",
    val userProfile: UserProfile = UserProfile(),
) {
    // Rebuilt on every access from the current favourites and order.
    val dashboardItems: List<DashboardItem>
        get() = dashboardItems(favoritePorts, favoriteEvents, dashboardOrder)
}
