package ir.calvedor.car

/** What the update check is doing, shown by UpdateDialog whenever it is not Idle. */
internal sealed interface AppUpdateState {
    data object Idle : AppUpdateState
    data object Checking : AppUpdateState
    data object UpToDate : AppUpdateState
    /** progress runs from 0 to 100. */
    data class Downloading(val progress: Int) : AppUpdateState
    data class Available(val update: AvailableUpdate) : AppUpdateState
    data class Error(val message: String) : AppUpdateState
}
