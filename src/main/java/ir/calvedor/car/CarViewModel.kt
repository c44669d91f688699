/*
 * Holds the head unit's whole UI state in one MutableStateFlow and moves it through sign-in
 * (password or SMS code), the organization, department and port browser, the dashboard of
 * favourite ports and events, and port commands. UI calls either update _state directly or start
 * coroutines in accountScope, on which logout and expireSession call cancelPending before the
 * state is reset. Collectors and a polling loop started in init follow the server connection,
 * device connectivity, the artwork counter and the PIN lock, and refresh ports only while the
 * server is CONNECTED and the PIN is unlocked. Favourites, dashboard order and history are stored
 * per username and active driver. Asynchronous refreshes capture both first and drop their result
 * if either changed meanwhile.
 */
package ir.calvedor.car

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.calvedor.car.data.ApiProvider
import ir.calvedor.car.data.Department
import ir.calvedor.car.data.DeviceConnectivityMonitor
import ir.calvedor.car.data.FavoriteStore
import ir.calvedor.car.data.Organization
import ir.calvedor.car.data.OrganizationEvent
import ir.calvedor.car.data.Port
import ir.calvedor.car.data.PortIconStore
import ir.calvedor.car.data.Repository
import ir.calvedor.car.data.ServerConnection
import ir.calvedor.car.data.ServerConnectionMonitor
import ir.calvedor.car.data.SessionExpiredException
import ir.calvedor.car.data.TokenStore
import ir.calvedor.car.data.VehicleHistoryStore
import ir.calvedor.car.data.accountIdFromToken
import ir.calvedor.car.data.normalizeDigits
import ir.calvedor.car.data.normalizeMobile
import ir.calvedor.car.data.profileFromToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.IOException
import kotlin.jvm.internal.Ref

class CarViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The running favourite-event refresh. refreshFavoriteEvents cancels it before starting
     * another, so only the newest refresh writes to the state.
     */
    private var eventRefreshJob: Job? = null
    /**
     * Counts organizationOtpResendSeconds down once a second. It is cancelled and replaced on each
     * organization code request, and it is cancelled on head-unit power-off.
     */
    private var organizationOtpCountdown: Job? = null
    /**
     * The organization code request or confirmation in flight. While it is active, both
     * requestOrganizationOtp and confirmOrganizationOtp return at once, so at most one of them
     * runs.
     */
    private var organizationOtpJob: Job? = null
    /**
     * While this job is active, refreshPortConnections returns early, so the two-second poll never
     * starts a second refresh on top of a slow one.
     */
    private var portConnectionJob: Job? = null
    /**
     * verifySessionAfterPin returns at once while this job is active, so a foreground check and a
     * background check never overlap.
     */
    internal var sessionValidationJob: Job? = null
    internal val pinUnlockSession = PinUnlockSession()
    /**
     * Decides whether the current token's account may see the organization screens. Its generation
     * is compared with the value captured before an organization code call, so that a late
     * response can be dropped.
     */
    private val organizationAccess = OrganizationAccessSession()
    /**
     * Account-bound work (logins, refreshes, commands, countdowns) is launched here rather than in
     * viewModelScope. logout and expireSession call cancelPending on it.
     */
    internal val accountScope = AccountTaskScope(viewModelScope)
    private val store = TokenStore(application)
    internal val connectionMonitor = ServerConnectionMonitor()
    internal val deviceConnectivityMonitor = DeviceConnectivityMonitor(application)
    /**
     * The API and the repository are built over the same TokenStore and connection monitor that
     * this view model reads.
     */
    internal val repository = Repository(ApiProvider(store, connectionMonitor).api, store)
    internal val favorites = FavoriteStore(application)
    internal val portIcons = PortIconStore(application)
    /**
     * Only a trigger. Bumping it changes the combined tuples in init, so distinctUntilChanged lets
     * a new value through even when the screen and connection are unchanged.
     */
    private val artworkRefresh = MutableStateFlow(0)
    private val settings = HeadUnitSettings(application)
    private val commandSounds = CommandSoundPlayer(application)
    private val commandVibration = CommandVibration(application)
    internal val history = VehicleHistoryStore(application)
    /**
     * Together with currentUsername, this keys favourites, dashboard order and history. It is read
     * from settings at start and written back by switchDriver.
     */
    internal var activeDriver = settings.activeDriver
    /**
     * Blank after logout or expireSession. Refreshes capture it and compare it again before
     * applying results, and some saves are skipped while it is blank.
     */
    internal var currentUsername = store.username
    /**
     * Stays false until onPinUnlocked. Both port-refresh paths in init and the two-second poll do
     * nothing on the network before it turns true.
     */
    internal val pinUnlocked = MutableStateFlow(false)
    /**
     * Where back() goes from EVENTS. openEvents sets it only when entered from another screen, so
     * reopening events from the events screen keeps the original way back.
     */
    private var eventReturnScreen = Screen.ORGANIZATIONS
    /**
     * With a saved session, the dashboard is restored from local storage before any network call.
     * A stored lastDataSync of 0 becomes a null lastSync, and authMethod is "otp" when no password
     * is stored.
     */
    internal val _state = MutableStateFlow(
        if (store.hasSession) {
            CarUiState(
                screen = Screen.DASHBOARD,
                organizations = store.organizations,
                favoritePorts = favorites.load(
                    store.username,
                    activeDriver,
                ).map { portIcons.apply(store.username, it) },
                favoriteEvents = favorites.loadEvents(store.username, activeDriver),
                dashboardOrder = favorites.loadOrder(store.username, activeDriver),
                sensitivePortIds = settings.sensitivePortIds,
                commandHistory = history.loadCommands(historyScope()),
                usage = history.loadUsage(historyScope()),
                lastSync = settings.lastDataSync.takeIf { it > 0 },
                authMethod = if (store.password.isBlank()) "otp" else "password",
                activeDriver = activeDriver,
                userProfile = store.userProfile,
            )
        } else {
            // Without a session, only the device-wide sensitive port ids are restored.
            // onPinUnlocked later moves the user to LOGIN.
            CarUiState(sensitivePortIds = settings.sensitivePortIds)
        },
    )
    /**
     * Read-only view handed out by getState, so UI code cannot write the state.
     */
    private val state = _state.asStateFlow()

    init {
        // Refreshes the visible ports when PORTS is shown while online. The tuple holds only
        // screen, artwork counter and online, so other state changes such as loading flags do not
        // trigger it. For example, the connection turning CONNECTED while PORTS is open and the
        // PIN is unlocked flips online to true and starts one refresh. refreshVisiblePorts
        // launches in accountScope, so collectLatest cancelling this block does not stop a refresh
        // already started.
        viewModelScope.launch {
            combine(
                _state,
                artworkRefresh,
                connectionMonitor.state,
                pinUnlocked,
            ) { current, artwork, connection, unlocked ->
                Triple(current.screen, artwork, connection == ServerConnection.CONNECTED && unlocked)
            }
                .distinctUntilChanged()
                .collectLatest { (screen, _, online) ->
                    if (online && screen == Screen.PORTS) refreshVisiblePorts()
                }
        }
        viewModelScope.launch {
            // ServerConnectionCollector also stamps lastServerRecovery and, on a recovery while
            // unlocked, refreshes the ports and favourite events.
            val previous = Ref.ObjectRef<ServerConnection?>()
            // The shared holder starts at DISCONNECTED. That is the previous state the collector
            // sees on the first emission.
            previous.element = ServerConnection.DISCONNECTED
            connectionMonitor.state.collect(ServerConnectionCollector(this@CarViewModel, previous))
        }
        // These two collectors run for the life of viewModelScope. What they write into the state
        // is decided inside the collector classes.
        viewModelScope.launch {
            deviceConnectivityMonitor.state.collect(DeviceConnectivityCollector(this@CarViewModel))
        }
        viewModelScope.launch {
            connectionMonitor.lastRequest.collect(ApiDiagnosticCollector(this@CarViewModel))
        }
        viewModelScope.launch {
            // Looks the port icon types up again when the ports shown, the user, the connection or
            // the artwork counter change; a newer request cancels the running one.
            combine(
                _state,
                artworkRefresh,
                connectionMonitor.state,
                pinUnlocked,
            ) { current, artwork, connection, unlocked ->
                buildArtworkRequest(current, artwork, connection, unlocked)
            }
                .distinctUntilChanged()
                .collectLatest { request -> handleArtworkRequest(request) }
        }
        // Runs until viewModelScope is cancelled. The two-second wait begins only after
        // checkServer returns, so the period is at least two seconds. Because
        // refreshPortConnections skips while its job is active, a slow server leaves at most one
        // connection refresh in flight.
        viewModelScope.launch {
            while (true) {
                connectionMonitor.checkServer()
                // The ports shown keep their connection state current while the server is reachable.
                if (connectionMonitor.state.value == ServerConnection.CONNECTED && pinUnlocked.value) refreshPortConnections()
                delay(2_000)
            }
        }
    }

    /**
     * Inline collectors for the connection, connectivity and diagnostic flows; init starts the
     * fuller ServerConnectionCollector, DeviceConnectivityCollector and ApiDiagnosticCollector.
     */
    private fun launchInlineCollectors() {
        viewModelScope.launch {
            var previous = ServerConnection.DISCONNECTED
            connectionMonitor.state.collect { connection ->
                _state.update { it.copy(connection = connection) }
                // Re-check the saved session once the server becomes reachable again.
                if (previous != ServerConnection.CONNECTED && connection == ServerConnection.CONNECTED && pinUnlocked.value) {
                    verifySessionAfterPin(inBackground = true)
                }
                previous = connection
            }
        }
        viewModelScope.launch {
            deviceConnectivityMonitor.state.collect { connectivity ->
                _state.update { it.copy(deviceConnectivity = connectivity) }
            }
        }
        viewModelScope.launch {
            connectionMonitor.lastRequest.collect { last ->
                _state.update { it.copy(lastApiRequest = last) }
            }
        }
    }

    // History is kept per normalized account and driver profile.
    internal fun historyScope(): String =
        "${currentUsername.trim().lowercase().hashCode()}_${activeDriver.hashCode()}"

    /**
     * Exposes the read-only flow that the UI collects.
     */
    fun getState(): StateFlow<CarUiState> = state

    /**
     * Persists the sync time to settings and returns the same value, so state.lastSync and the
     * stored lastDataSync always agree.
     */
    private fun syncedNow(): Long {
        val now = System.currentTimeMillis()
        settings.lastDataSync = now
        return now
    }

    /**
     * Each input setter clears the shown error, so a stale error disappears as soon as the user
     * types.
     */
    fun setUsername(value: String) = _state.update { it.copy(username = value, error = null) }
    fun setPassword(value: String) = _state.update { it.copy(password = value, error = null) }
    /**
     * Keeps digits only, at most 11. For example, "0912-345-67890" becomes "09123456789".
     */
    fun setMobile(value: String) = _state.update { it.copy(username = value.normalizeDigits().filter(Char::isDigit).take(11), error = null) }
    /**
     * Limited to five digits, which confirmLoginOtp requires exactly.
     */
    fun setOtp(value: String) = _state.update { it.copy(otp = value.normalizeDigits().filter(Char::isDigit).take(5), error = null) }
    fun dismissError() = _state.update { it.copy(error = null) }
    fun dismissMessage() = _state.update { it.copy(message = null) }
    fun dismissCommandResult() = _state.update { it.copy(commandResult = null) }

    /**
     * With no saved session, this goes to LOGIN. With one, a connected server gets a full session
     * check that ends on DASHBOARD, while offline it goes straight to DASHBOARD with cached data.
     * Ports and favourite events are refreshed in both session cases, and refreshVisiblePorts does
     * nothing if no department is selected.
     */
    fun onPinUnlocked() {
        pinUnlocked.value = true
        if (!store.hasSession) {
            _state.update { it.copy(screen = Screen.LOGIN) }
            return
        }
        if (_state.value.connection == ServerConnection.CONNECTED) {
            verifySessionAfterPin()
        } else {
            _state.update { it.copy(screen = Screen.DASHBOARD) }
        }
        refreshVisiblePorts()
        refreshFavoriteEvents()
    }

    /** [inBackground] (the server came back) keeps the user's page and shows no blocking loader. */
    internal fun verifySessionAfterPin(inBackground: Boolean = false) {
        // Returns when a check is already running or no session is stored, so repeated reconnects
        // do not queue checks.
        val active = sessionValidationJob
        if (active?.isActive == true || !store.hasSession) return
        // Only a foreground check shows the blocking loader with its status text.
        if (!inBackground) _state.update { it.copy(loading = true, validatingSession = true, error = null, sessionValidationStatus = "بررسی دسترسی به سرور…") }
        sessionValidationJob = accountScope.launch {
            try {
                // Progress text from the repository reaches the state only in the foreground, so a
                // background check never changes what the user sees.
                repository.verifySavedSession { status -> if (!inBackground) _state.update { it.copy(sessionValidationStatus = status) } }
                // On success, organizations and profile are read back from store rather than taken
                // from the call, and a background check keeps the current screen.
                _state.update {
                    it.copy(
                        screen = if (inBackground) it.screen else Screen.DASHBOARD,
                        organizations = store.organizations,
                        lastSync = syncedNow(),
                        userProfile = store.userProfile,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by logout or expireSession propagates. The finally
                // block still clears the loader.
                throw e
            } catch (e: SessionExpiredException) {
                expireSession()
            } catch (e: IOException) {
                // A network failure counts as offline. The user still reaches the dashboard with
                // cached data, and no error is shown.
                _state.update { it.copy(screen = if (inBackground) it.screen else Screen.DASHBOARD) }
            } catch (e: Exception) {
                _state.update { it.copy(screen = if (inBackground) it.screen else Screen.DASHBOARD, error = readable(e)) }
            } finally {
                // Clears only what the foreground path set. A background check never set the
                // loader.
                if (!inBackground) _state.update { it.copy(loading = false, validatingSession = false, sessionValidationStatus = null) }
            }
        }
    }

    /**
     * Runs through launchLoading, so a failed require throws IllegalArgumentException, and its
     * message is shown as the error. The password must have at least 8 characters.
     */
    fun login() = launchLoading {
        val current = _state.value
        require(current.username.isNotBlank() && current.password.length >= 8) {
            "نام کاربری و رمز عبور معتبر وارد کنید"
        }
        val session = repository.login(current.username, current.password)
        // Set before the state update, because favourites, order and historyScope() inside it must
        // use the new account.
        currentUsername = current.username.trim()
        _state.update {
            it.copy(
                screen = Screen.DASHBOARD,
                password = "",
                organizations = session.organizations.filter { organization -> organization.id.isNotBlank() }.distinctBy { organization -> organization.id },
                favoritePorts = favorites.load(currentUsername, activeDriver).map { p -> portIcons.apply(currentUsername, p) },
                favoriteEvents = favorites.loadEvents(currentUsername, activeDriver),
                dashboardOrder = favorites.loadOrder(currentUsername, activeDriver),
                commandHistory = history.loadCommands(historyScope()),
                usage = history.loadUsage(historyScope()),
                lastSync = syncedNow(),
                authMethod = "password",
                activeDriver = activeDriver,
                userProfile = profileFromToken(session.token),
            )
        }
        // Called after the update because it reads favoriteEvents from the state that was just
        // loaded.
        refreshFavoriteEvents()
    }

    fun requestLoginOtp() = launchLoading {
        // The number is normalized first and must then be 09 followed by nine digits. The
        // normalized form is written back into username for confirmLoginOtp.
        val mobile = normalizeMobile(_state.value.username)
        require(mobile.matches(Regex("09\\d{9}"))) { "شماره موبایل را به‌صورت ۱۱ رقمی وارد کنید" }
        repository.requestLoginOtp(mobile)
        _state.update { it.copy(username = mobile, loginStep = LoginStep.OTP, otp = "", otpResendSeconds = 60, message = "کد ورود پیامک شد") }
        // The countdown runs in accountScope, so logout's cancelPending also reaches it.
        startOtpCountdown()
    }

    fun confirmLoginOtp() = launchLoading {
        val current = _state.value
        // Exactly five digits are required, matching what setOtp allows.
        require(current.otp.length == 5) { "کد پنج‌رقمی را کامل وارد کنید" }
        val session = repository.confirmLoginOtp(current.username, current.otp)
        // Not trimmed here, because requestLoginOtp already replaced username with the normalized
        // mobile.
        currentUsername = current.username
        _state.update {
            it.copy(
                screen = Screen.DASHBOARD,
                otp = "",
                organizations = session.organizations.filter { organization -> organization.id.isNotBlank() }.distinctBy { organization -> organization.id },
                favoritePorts = favorites.load(currentUsername, activeDriver).map { p -> portIcons.apply(currentUsername, p) },
                favoriteEvents = favorites.loadEvents(currentUsername, activeDriver),
                dashboardOrder = favorites.loadOrder(currentUsername, activeDriver),
                commandHistory = history.loadCommands(historyScope()),
                usage = history.loadUsage(historyScope()),
                lastSync = syncedNow(),
                authMethod = "otp",
                activeDriver = activeDriver,
                userProfile = profileFromToken(session.token),
            )
        }
        refreshFavoriteEvents()
    }

    /**
     * Setting the resend counter to 0 also ends a running countdown at its next loop check.
     */
    fun editMobile() = _state.update { it.copy(loginStep = LoginStep.MOBILE, otp = "", otpResendSeconds = 0, error = null) }

    /**
     * Ticks once a second while the OTP step is shown and seconds remain, so 60 takes about 60
     * ticks. coerceAtLeast keeps the value at 0 if editMobile reset it during a delay.
     */
    private fun startOtpCountdown() = accountScope.launch {
        while (_state.value.loginStep == LoginStep.OTP && _state.value.otpResendSeconds > 0) {
            delay(1_000)
            _state.update { it.copy(otpResendSeconds = (it.otpResendSeconds - 1).coerceAtLeast(0)) }
        }
    }

    fun openOrganization(organization: Organization) = launchLoading {
        // Without organization access, the browser is not opened. showOrganizations shows the code
        // dialog instead.
        if (!organizationAccess.allows(accountIdFromToken(store.token))) {
            showOrganizations()
            return@launchLoading
        }
        val departments = repository.departments(organization.id)
        _state.update {
            it.copy(
                selectedOrganization = organization,
                selectedDepartment = null,
                departments = departments,
                screen = Screen.PORTS,
                ports = emptyList(),
                events = emptyList(),
                lastSync = syncedNow(),
            )
        }
        // The first department loads right away. An organization with no departments leaves PORTS
        // open with an empty list.
        departments.firstOrNull()?.let { loadDepartment(it) }
    }

    fun openEvents(organization: Organization? = null) = launchLoading {
        if (!organizationAccess.allows(accountIdFromToken(store.token))) {
            showOrganizations()
            return@launchLoading
        }
        // Uses the given organization or the selected one. With neither, it returns silently
        // without an error.
        val selected = organization ?: _state.value.selectedOrganization ?: return@launchLoading
        val returnScreen = _state.value.screen
        val eventUser = currentUsername
        val eventDriver = activeDriver
        val loadedEvents = repository.events(selected.id).map { it.copy(organizationName = selected.name) }
        // The events were loaded for the user and driver captured before the call. If either
        // changed meanwhile, the result is dropped.
        if (eventUser != currentUsername || eventDriver != activeDriver) return@launchLoading
        // All favourites of this organization are replaced by the freshly loaded events that were
        // favourites. A favourite the server no longer returns disappears, and the replacements
        // move to the end. For example, favourites [A(org1), B(org1), C(org2)] with org1 returning
        // [A, D] become [C, A].
        val refreshedFavorites = (_state.value.favoriteEvents.filterNot { it.organizationId == selected.id } + loadedEvents.filter { event -> _state.value.favoriteEvents.any { it.id == event.id } })
        favorites.saveEvents(currentUsername, refreshedFavorites, activeDriver)
        if (returnScreen != Screen.EVENTS) eventReturnScreen = returnScreen
        _state.update {
            it.copy(
                selectedOrganization = selected,
                events = loadedEvents,
                favoriteEvents = refreshedFavorites,
                screen = Screen.EVENTS,
                lastSync = syncedNow(),
            )
        }
    }

    fun openDepartment(department: Department) = launchLoading {
        if (!organizationAccess.allows(accountIdFromToken(store.token))) {
            showOrganizations()
            return@launchLoading
        }
        loadDepartment(department)
    }

    private suspend fun loadDepartment(department: Department) {
        // The old department's ports are cleared before loading, so they cannot be shown or
        // commanded under the new department.
        _state.update { it.copy(selectedDepartment = department, ports = emptyList()) }
        val organizationName = _state.value.selectedOrganization?.name.orEmpty()
        val loadedPorts = repository.ports(department.id).map {
            it.copy(
                organizationName = organizationName,
                departmentName = department.name,
                departmentId = department.id,
                artworkType = portIcons.load(currentUsername, it.id),
            )
        }
        _state.update {
            // Favourites present in this department are swapped for their fresh copies. Favourites
            // from other departments stay as they were.
            val refreshedFavorites = it.favoritePorts.map { favorite -> loadedPorts.firstOrNull { port -> port.id == favorite.id } ?: favorite }
            // Persisted only while someone is signed in.
            if (currentUsername.isNotBlank()) favorites.save(currentUsername, refreshedFavorites, activeDriver)
            it.copy(
                screen = Screen.PORTS,
                ports = loadedPorts,
                favoritePorts = refreshedFavorites,
                selectedDepartment = department,
                lastSync = syncedNow(),
            )
        }
    }

    /**
     * A sensitive port on a screen that needs the PIN is held for authorizeSensitiveCommand
     * instead of running.
     */
    fun toggle(port: Port, on: Boolean) {
        if (requestSensitiveAuthorization(port, if (on) SensitiveCommandKind.POWER_ON else SensitiveCommandKind.POWER_OFF)) return
        runToggle(port, on)
    }

    private fun runToggleDirect(port: Port, on: Boolean) = portCommand(port.id, port.displayName) { onSent ->
        repository.setPower(port.id, on, onSent)
        return@portCommand {
            updatePort(port.id) { it.copy(isOn = on) }
            recordUsage(port, on)
        }
    }

    /**
     * A press goes through the same PIN check as power, with its own command kind.
     */
    fun press(port: Port) {
        if (requestSensitiveAuthorization(port, SensitiveCommandKind.PRESS)) return
        runPress(port)
    }

    private fun runPressDirect(port: Port) = portCommand(port.id, port.displayName) { onSent ->
        repository.setPower(port.id, true, onSent)
        return@portCommand {
            updatePort(port.id) { it.copy(isOn = true) }
            recordUsage(port, null)
            // A press is momentary: show the port as released again shortly after.
            accountScope.launch {
                delay(1_000)
                updatePort(port.id) { it.copy(isOn = false) }
            }
        }
    }

    /**
     * The percent is stored with the pending command, so the PIN path can run the same value
     * later.
     */
    fun setPwm(port: Port, percent: Int) {
        if (requestSensitiveAuthorization(port, SensitiveCommandKind.PWM, percent)) return
        runSetPwm(port, percent)
    }

    private fun runSetPwmDirect(port: Port, percent: Int) = portCommand(port.id, port.displayName) { onSent ->
        repository.setPwm(port.id, percent, onSent)
        return@portCommand {
            updatePort(port.id) { it.copy(pwmValue = (percent.coerceIn(0, 100) * 255f / 100f).toInt()) }
            recordUsage(port, percent > 0)
        }
    }

    fun togglePortSensitivity(portId: String) {
        val next = _state.value.sensitivePortIds.toMutableSet()
        // A failed add means the id was already present, so it is removed. Each call therefore
        // flips the port's sensitivity.
        if (!next.add(portId)) next.remove(portId)
        settings.sensitivePortIds = next
        _state.update { it.copy(sensitivePortIds = next) }
    }

    private fun requestSensitiveAuthorization(port: Port, kind: SensitiveCommandKind, percent: Int? = null): Boolean {
        // The PIN rule depends on the current screen as well as the port's sensitivity.
        if (!requiresCommandPin(_state.value.screen, port.id, _state.value.sensitivePortIds)) return false
        // It returns true whenever the PIN is required. If a command is already pending or this
        // port is still busy, the new command is dropped rather than replacing the first.
        if (_state.value.pendingSensitiveCommand == null && port.id !in _state.value.pendingPortIds) {
            _state.update { it.copy(pendingSensitiveCommand = PendingSensitiveCommand(port, kind, percent)) }
        }
        return true
    }

    fun cancelSensitiveCommand() {
        _state.update { it.copy(pendingSensitiveCommand = null) }
    }

    fun authorizeSensitiveCommand() {
        val pending = _state.value.pendingSensitiveCommand ?: return
        // Cleared before running, so a second tap finds nothing pending and cannot send the
        // command twice.
        _state.update { it.copy(pendingSensitiveCommand = null) }
        when (pending.kind) {
            SensitiveCommandKind.POWER_ON -> runToggle(pending.port, true)
            SensitiveCommandKind.POWER_OFF -> runToggle(pending.port, false)
            SensitiveCommandKind.PRESS -> runPress(pending.port)
            // A PWM command without a stored percent does nothing.
            SensitiveCommandKind.PWM -> pending.percent?.let { runSetPwm(pending.port, it) }
        }
    }

    fun toggleFavorite(port: Port) {
        // The order is read from dashboardItems before the change. An added port is appended at
        // the end, and a removed one is dropped from the key list.
        val keys = _state.value.dashboardItems.map { it.key }
        val updatedFavorites = if (_state.value.favoritePorts.any { it.id == port.id }) {
            _state.value.favoritePorts.filterNot { it.id == port.id }
        } else {
            _state.value.favoritePorts + port
        }
        favorites.save(currentUsername, updatedFavorites, activeDriver)
        // True when the port is now a favourite, meaning this call added it.
        val favoriteChanged = updatedFavorites.any { it.id == port.id }
        val nextKeys = if (favoriteChanged) keys + "port:${port.id}" else keys - "port:${port.id}"
        favorites.saveOrder(currentUsername, nextKeys, activeDriver)
        _state.update {
            it.copy(
                favoritePorts = updatedFavorites,
                dashboardOrder = nextKeys,
                message = if (favoriteChanged) "به داشبورد اضافه شد" else "از داشبورد حذف شد",
            )
        }
    }

    fun toggleFavoriteEvent(event: OrganizationEvent) {
        val snapshot = _state.value
        val favorite = snapshot.favoriteEvents.any { it.id == event.id }
        val favoriteEvents = if (favorite) snapshot.favoriteEvents.filterNot { it.id == event.id } else snapshot.favoriteEvents + event
        // Same key scheme as for ports, with an event prefix instead of a port prefix. Both the
        // event list and the order are saved before the state changes.
        val keys = snapshot.dashboardItems.map { it.key }
        val nextKeys = if (favorite) keys - "event:${event.id}" else keys + "event:${event.id}"
        favorites.saveEvents(currentUsername, favoriteEvents, activeDriver)
        favorites.saveOrder(currentUsername, nextKeys, activeDriver)
        _state.update { it.copy(favoriteEvents = favoriteEvents, dashboardOrder = nextKeys, message = if (favorite) "از داشبورد حذف شد" else "به داشبورد اضافه شد") }
    }

    fun moveDashboardFavorite(key: String, direction: Int) {
        // The new order is persisted first, then shown.
        val keys = moveDashboardItem(_state.value.dashboardItems.map { it.key }, key, direction)
        favorites.saveOrder(currentUsername, keys, activeDriver)
        _state.update { it.copy(dashboardOrder = keys) }
    }

    fun saveDashboardLayout() {
        // Stores the order currently shown as the explicit saved order.
        val keys = _state.value.dashboardItems.map { it.key }
        favorites.saveOrder(currentUsername, keys, activeDriver)
        _state.update { it.copy(dashboardOrder = keys) }
    }

    fun switchDriver(name: String) {
        val trimmed = name.trim()
        // Blank names are ignored, and the name is stored trimmed.
        if (trimmed.isBlank()) return
        // activeDriver is assigned before the update, so favorites.load and historyScope() inside
        // it read the new driver's data.
        activeDriver = trimmed
        settings.activeDriver = trimmed
        _state.update {
            it.copy(
                favoritePorts = favorites.load(currentUsername, trimmed).map { port -> portIcons.apply(currentUsername, port) },
                favoriteEvents = favorites.loadEvents(currentUsername, trimmed),
                dashboardOrder = favorites.loadOrder(currentUsername, trimmed),
                activeDriver = trimmed,
                message = "پروفایل $trimmed فعال شد",
                commandHistory = history.loadCommands(historyScope()),
                usage = history.loadUsage(historyScope()),
            )
        }
        // Refreshes the newly loaded driver's favourite events. Any refresh started for the
        // previous driver is cancelled there.
        refreshFavoriteEvents()
    }

    fun executeVoiceCommand(text: String): Boolean {
        val normalized = text.normalizeDigits().trim()
        // Names are tried longest first, so a phrase naming "Light 2" picks that port before a
        // port named "Light". Ports on screen come before favourites with the same id.
        val port = (_state.value.ports + _state.value.favoritePorts).distinctBy { it.id }
            .sortedByDescending { it.displayName.length }
            .firstOrNull { normalized.contains(it.displayName, ignoreCase = true) }
            // Else "پورت N" (Persian or Latin digits) names the port numbered N, on screen first.
            ?: (_state.value.ports + _state.value.favoritePorts).firstOrNull { Regex("پورت\\s*${it.number}(?!\\d)").containsMatchIn(normalized) }
            ?: return false
        return when {
            // Off words are tested before on words, so a phrase with both turns the port off. The
            // command still goes through the PIN check, and true is returned even when it is held
            // there.
            normalized.contains("خاموش") || normalized.contains("قطع") -> { toggle(port, false); true }
            normalized.contains("روشن") || normalized.contains("وصل") -> { toggle(port, true); true }
            normalized.contains("فشار") || normalized.contains("اجرا") -> { press(port); true }
            else -> false
        }
    }

    fun showDashboard() {
        _state.update { it.copy(screen = Screen.DASHBOARD) }
        // Favourite events are refreshed whenever the dashboard is shown.
        refreshFavoriteEvents()
    }

    fun showOrganizations() {
        if (!store.hasSession) return
        // Without access, the code dialog opens. A code is requested only if none was sent and no
        // resend countdown runs.
        if (organizationAccess.allows(accountIdFromToken(store.token))) {
            _state.update { it.copy(screen = Screen.ORGANIZATIONS) }
        } else {
            _state.update { it.copy(organizationOtpVisible = true) }
            if (!_state.value.organizationOtpSent && _state.value.organizationOtpResendSeconds == 0) {
                requestOrganizationOtp()
            }
        }
    }

    fun setOrganizationOtp(value: String) {
        // Changing the code clears the last organization code error.
        _state.update { it.copy(organizationOtpCode = value.normalizeDigits().filter(Char::isDigit).take(5), organizationOtpError = null) }
    }

    fun requestOrganizationOtp() {
        // It is blocked while a request or confirmation runs, and until the 60-second resend wait
        // ends.
        if (organizationOtpJob?.isActive == true || _state.value.organizationOtpResendSeconds > 0) return
        // Captured before any call, so a later revoke can be detected when the response arrives.
        val generation = organizationAccess.generation
        _state.update { it.copy(organizationOtpCode = "", organizationOtpLoading = true, organizationOtpError = null) }
        organizationOtpJob = accountScope.launch {
            try {
                val (requestedAccount, mobile) = repository.organizationOtpIdentity()
                // The countdown starts before the SMS request. A failed send therefore still waits
                // out the 60 seconds before another request.
                _state.update { it.copy(organizationOtpMobile = mobile, organizationOtpResendSeconds = 60) }
                organizationOtpCountdown?.cancel()
                organizationOtpCountdown = accountScope.launch {
                    while (_state.value.organizationOtpResendSeconds > 0) {
                        delay(1_000)
                        _state.update { it.copy(organizationOtpResendSeconds = (it.organizationOtpResendSeconds - 1).coerceAtLeast(0)) }
                    }
                }
                repository.requestLoginOtp(mobile)
                // Only mark the code as sent if the same account session is still active.
                if (generation == organizationAccess.generation && requestedAccount == accountIdFromToken(store.token)) {
                    _state.update { it.copy(organizationOtpSent = true) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(organizationOtpError = readable(e)) }
            } finally {
                // Clears the loading flag on success, error and cancellation alike.
                _state.update { it.copy(organizationOtpLoading = false) }
            }
        }
    }

    fun confirmOrganizationOtp() {
        val current = _state.value
        // Confirmation needs the dialog open, a sent code, exactly five digits, and no
        // organization code call in flight.
        if (organizationOtpJob?.isActive == true || !current.organizationOtpVisible || !current.organizationOtpSent || current.organizationOtpCode.length != 5) return
        val generation = organizationAccess.generation
        // The account is taken from the current token, so the response can be checked against the
        // same account.
        val requestedAccount = accountIdFromToken(store.token)
        _state.update { it.copy(organizationOtpLoading = true, organizationOtpError = null) }
        organizationOtpJob = accountScope.launch {
            try {
                // Mobile and code come from the snapshot taken when confirm was called, not from
                // later edits.
                val organizations = repository.confirmOrganizationOtp(
                    current.organizationOtpMobile,
                    current.organizationOtpCode,
                    requestedAccount,
                ).organizations
                // Ignore a response that arrives after the page was closed or access was revoked.
                if (_state.value.organizationOtpVisible && organizationAccess.verify(requestedAccount, generation)) {
                    _state.update {
                        it.copy(
                            screen = Screen.ORGANIZATIONS,
                            organizations = organizations,
                            organizationOtpVisible = false,
                            organizationOtpCode = "",
                            organizationOtpSent = false,
                        )
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(organizationOtpError = readable(e)) }
            } finally {
                _state.update { it.copy(organizationOtpLoading = false) }
            }
        }
    }

    fun cancelOrganizationOtp() {
        // Access is revoked before the job is cancelled. The sent flag and resend countdown are
        // kept, so reopening within the wait does not send a new code.
        organizationAccess.revoke()
        organizationOtpJob?.cancel()
        _state.update {
            it.copy(
                organizationOtpVisible = false,
                organizationOtpCode = "",
                organizationOtpLoading = false,
                organizationOtpError = null,
            )
        }
    }

    fun onHeadUnitPoweredOff() {
        // Power-off also stops the countdown and resets sent and resend. The next
        // showOrganizations then requests a fresh code, and any organization screen falls back to
        // the dashboard.
        cancelOrganizationOtp()
        organizationOtpCountdown?.cancel()
        _state.update {
            it.copy(
                screen = if (it.screen in setOf(Screen.ORGANIZATIONS, Screen.DEPARTMENTS, Screen.PORTS, Screen.EVENTS)) Screen.DASHBOARD else it.screen,
                organizationOtpSent = false,
                organizationOtpResendSeconds = 0,
            )
        }
    }

    fun refreshPortArtwork() {
        // Bumping the counter makes both artwork-dependent collectors in init run again.
        artworkRefresh.value += 1
    }

    private fun refreshPortConnectionsDirect() {
        if (portConnectionJob?.isActive == true || currentUsername.isBlank()) return
        val eventUser = currentUsername
        val eventDriver = activeDriver
        val departmentIds = (_state.value.ports + _state.value.favoritePorts)
            .mapNotNull { it.departmentId?.takeIf(String::isNotBlank) }
            .distinct()
        portConnectionJob = accountScope.launch {
            for (departmentId in departmentIds) {
                val loaded = runCatching { repository.ports(departmentId) }.getOrNull() ?: continue
                if (eventUser != currentUsername || eventDriver != activeDriver) return@launch
                loaded.forEach { fresh ->
                    updatePort(fresh.id) { current ->
                        fresh.copy(
                            organizationName = current.organizationName,
                            departmentName = current.departmentName,
                            departmentId = current.departmentId,
                            artworkType = current.artworkType,
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns false on screens it does not handle, such as the dashboard, so the caller can handle
     * back itself. PORTS goes back to ORGANIZATIONS, not to DEPARTMENTS.
     */
    fun back(): Boolean {
        val current = _state.value.screen
        return when {
            current == Screen.EVENTS -> { _state.update { it.copy(screen = eventReturnScreen) }; true }
            current == Screen.PORTS -> { _state.update { it.copy(screen = Screen.ORGANIZATIONS, ports = emptyList(), departments = emptyList(), selectedDepartment = null) }; true }
            current == Screen.DEPARTMENTS -> { _state.update { it.copy(screen = Screen.ORGANIZATIONS, departments = emptyList()) }; true }
            current == Screen.ORGANIZATIONS -> {
                showDashboard()
                true
            }
            else -> false
        }
    }

    fun logout() {
        // Access is revoked and pending account work is handed to cancelPending before the state
        // is reset. Connection state and the device-wide sensitive ids are carried into the fresh
        // state.
        organizationAccess.revoke()
        accountScope.cancelPending()
        commandVibration.stop()
        commandSounds.stop()
        repository.logout()
        currentUsername = ""
        _state.value = CarUiState(
            connection = connectionMonitor.state.value,
            deviceConnectivity = deviceConnectivityMonitor.state.value,
            sensitivePortIds = settings.sensitivePortIds,
        )
    }

    /**
     * Like logout, but it leaves sounds and vibration running and shows an expiry error on the
     * fresh state.
     */
    internal fun expireSession() {
        organizationAccess.revoke()
        accountScope.cancelPending()
        repository.logout()
        currentUsername = ""
        _state.value = CarUiState(
            connection = connectionMonitor.state.value,
            deviceConnectivity = deviceConnectivityMonitor.state.value,
            sensitivePortIds = settings.sensitivePortIds,
            error = "نشست شما منقضی شده است؛ لطفاً دوباره وارد شوید",
        )
    }

    private fun launchLoading(block: suspend () -> Unit): Job = accountScope.launch {
        // The loading check runs inside the coroutine. While one loading action runs, later ones
        // end without doing anything.
        if (_state.value.loading) return@launch
        _state.update { it.copy(loading = true, error = null) }
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown. Session expiry resets the whole session, and any other
            // failure, including a failed require, is shown as a readable error.
            throw e
        } catch (e: SessionExpiredException) {
            expireSession()
        } catch (e: Exception) {
            _state.update { it.copy(error = readable(e)) }
        } finally {
            _state.update { it.copy(loading = false) }
        }
    }

    internal fun showCommandResult(kind: CommandResultKind, portName: String, detail: String? = null) {
        // QUEUED and REQUEST_SENT are silent and are not saved. Other kinds play sound and
        // vibration, with a flag that is true only for FIRMWARE_CONFIRMED.
        if (kind != CommandResultKind.QUEUED && kind != CommandResultKind.REQUEST_SENT) {
            commandSounds.play(currentUsername, kind == CommandResultKind.FIRMWARE_CONFIRMED)
            commandVibration.play(currentUsername, kind == CommandResultKind.FIRMWARE_CONFIRMED)
        }
        _state.update { current ->
            val shownDetail = detail?.takeIf(String::isNotBlank)
            // A fresh nanoTime id makes two identical results in a row distinct values, so the UI
            // can tell them apart.
            val id = System.nanoTime()
            val entry = CommandLog(id, portName, kind, System.currentTimeMillis(), shownDetail)
            val updatedHistory = if (kind == CommandResultKind.QUEUED || kind == CommandResultKind.REQUEST_SENT) {
                current.commandHistory
            } else {
                // A failed history write keeps the previous list.
                runCatching { history.saveCommand(historyScope(), entry) }.getOrDefault(current.commandHistory)
            }
            current.copy(
                commandResult = CommandResult(id, kind, portName, shownDetail),
                commandHistory = updatedHistory,
            )
        }
    }

    override fun onCleared() {
        // Releases the connectivity monitor and stops feedback before the ViewModel goes away.
        deviceConnectivityMonitor.close()
        commandVibration.stop()
        commandSounds.stop()
        super.onCleared()
    }

    // Port commands run through runPortCommand (CarViewModelPortCommand.kt): QUEUED, the wait for
    // the server, the saved session, then the firmware outcome. RunToggle.kt handles the port modes.
    private fun runToggle(port: Port, on: Boolean) = accountScope.launch {
        // The inner runToggle call takes four arguments, so it resolves to the top-level function
        // rather than this two-argument member.
        runPortCommand(port.id, { onSent -> runToggle(port, this@CarViewModel, on, onSent) }, port.displayName)
    }

    private fun runPress(port: Port) = accountScope.launch {
        runPortCommand(port.id, { onSent ->
            repository.setPower(port.id, true, onSent)
            return@runPortCommand {
                updatePort(port.id) { it.copy(isOn = true) }
                recordUsage(port, null)
                // A press is momentary: show the port as released again after its time.
                accountScope.launch { runPressRelease(port) }
            }
        }, port.displayName)
    }

    private fun runSetPwm(port: Port, percent: Int) = accountScope.launch {
        runPortCommand(port.id, { onSent ->
            repository.setPwm(port.id, percent, onSent)
            return@runPortCommand {
                // Percent is clamped to 0..100 and scaled to 0..255. For example, 50 gives 127
                // (127.5 truncated), 150 gives 255, and -10 gives 0. Usage counts the port as
                // active only when percent is above 0.
                updatePort(port.id) { it.copy(pwmValue = (percent.coerceIn(0, 100) * 255f / 100f).toInt()) }
                recordUsage(port, percent > 0)
            }
        }, port.displayName)
    }

    // The block sends the command and returns the state update to apply once it succeeds.
    private fun portCommand(
        id: String,
        portName: String,
        block: suspend (onSent: () -> Unit) -> () -> Unit,
    ): Job = accountScope.launch {
        _state.update { it.copy(pendingPortIds = it.pendingPortIds + id) }
        try {
            val onConfirmed = block { showCommandResult(CommandResultKind.REQUEST_SENT, portName) }
            onConfirmed()
            showCommandResult(CommandResultKind.FIRMWARE_CONFIRMED, portName)
        } catch (e: CancellationException) {
            throw e
        } catch (e: SessionExpiredException) {
            expireSession()
        } catch (e: Exception) {
            _state.update { it.copy(error = readable(e)) }
        } finally {
            _state.update { it.copy(pendingPortIds = it.pendingPortIds - id) }
        }
    }

    internal fun updatePort(id: String, transform: (Port) -> Port) {
        // Applies the same transform to the port list and the favourites. An id found in neither
        // leaves both unchanged.
        _state.update { current ->
            val ports = current.ports.map { if (it.id == id) transform(it) else it }
            val favoritePorts = current.favoritePorts.map { if (it.id == id) transform(it) else it }
            if (currentUsername.isNotBlank()) {
                // A failed favourites save is ignored, so the on-screen state still updates.
                runCatching { favorites.save(currentUsername, favoritePorts, activeDriver) }
            }
            current.copy(ports = ports, favoritePorts = favoritePorts)
        }
    }

    internal fun recordUsage(port: Port, active: Boolean?) {
        // The history store returns the updated usage totals. active is null for a press, and on
        // or off otherwise.
        val usage = history.recordUsage(historyScope(), port, active)
        _state.update { it.copy(usage = usage) }
    }

    internal fun refreshVisiblePorts(): Job = accountScope.launch {
        // Returns without a selected department. A failed load is dropped silently and keeps the
        // current ports.
        val department = _state.value.selectedDepartment ?: return@launch
        runCatching { repository.ports(department.id) }.onSuccess { loaded ->
            val organizationName = _state.value.selectedOrganization?.name.orEmpty()
            val loadedPorts = loaded.map {
                it.copy(
                    organizationName = organizationName,
                    departmentName = department.name,
                    departmentId = department.id,
                    artworkType = portIcons.load(currentUsername, it.id),
                )
            }
            _state.update {
                // A department chosen while this refresh waited keeps its own ports.
                if (it.selectedDepartment?.id != department.id) return@update it
                // Only favourites found in this department are swapped for their fresh copies.
                val refreshedFavorites = it.favoritePorts.map { favorite -> loadedPorts.firstOrNull { port -> port.id == favorite.id } ?: favorite }
                favorites.save(currentUsername, refreshedFavorites, activeDriver)
                it.copy(ports = loadedPorts, favoritePorts = refreshedFavorites, lastSync = syncedNow())
            }
        }
    }

    private fun refreshFavoriteEventsDirect() {
        eventRefreshJob?.cancel()
        val eventUser = currentUsername
        val eventDriver = activeDriver
        val organizationIds = _state.value.favoriteEvents.map { it.organizationId }.distinct()
        if (eventUser.isNotBlank() && organizationIds.isNotEmpty()) {
            eventRefreshJob = accountScope.launch {
                val loaded = organizationIds.flatMap { organizationId ->
                    runCatching { repository.events(organizationId) }.getOrDefault(emptyList())
                }
                if (eventUser != currentUsername || eventDriver != activeDriver) return@launch
                _state.update { current ->
                    val refreshed = current.favoriteEvents.map { favorite ->
                        loaded.firstOrNull { it.id == favorite.id }?.copy(organizationName = favorite.organizationName) ?: favorite
                    }
                    favorites.saveEvents(currentUsername, refreshed, activeDriver)
                    current.copy(favoriteEvents = refreshed)
                }
            }
        }
    }

    /**
     * Refreshes the connection state of the ports shown and of the favourites with the rules of
     * RefreshPortConnections.kt. Skipped while a refresh runs or nobody is signed in.
     */
    fun refreshPortConnections() {
        if (portConnectionJob?.isActive == true || currentUsername.isBlank()) return
        // User and driver are captured before launching, so the helper can drop results that
        // arrive after a switch.
        val username = currentUsername
        val driver = activeDriver
        // Each non-blank department id of the shown and favourite ports is queried once. For
        // example, ports in d1, d1 and d2 with a favourite in d2 give [d1, d2].
        val departmentIds = (_state.value.ports + _state.value.favoritePorts)
            .mapNotNull { it.departmentId?.takeIf(String::isNotBlank) }
            .distinct()
        portConnectionJob = accountScope.launch { refreshPortConnections(departmentIds, username, driver) }
    }

    /**
     * Refreshes the favourite events with the rules of RefreshFavoriteEvents.kt, cancelling the
     * previous refresh so only the latest user and driver are applied.
     */
    internal fun refreshFavoriteEvents() {
        eventRefreshJob?.cancel()
        val username = currentUsername
        val driver = activeDriver
        // Each organization is queried once, however many of its events are favourites.
        val organizationIds = _state.value.favoriteEvents.map { it.organizationId }.distinct()
        // With no one signed in or no favourite events, nothing new starts, though the previous
        // refresh was still cancelled.
        if (username.isNotBlank() && organizationIds.isNotEmpty()) {
            eventRefreshJob = accountScope.launch { refreshFavoriteEvents(organizationIds, username, driver) }
        }
    }

    /**
     * All user-facing error text goes through userMessageFor.
     */
    private fun readable(error: Exception): String = userMessageFor(error)
}
