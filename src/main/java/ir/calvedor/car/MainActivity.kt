/*
 * Builds the car screen state at startup and retries it when building fails. startCar makes an
 * AppLockStore and fetches CarViewModel and MusicPlayerViewModel from ViewModelProvider, then
 * stores them together in Compose state. Because that state is observed inside setContent, a
 * failed start shows StartupRetryScreen, and a later successful startCar switches the content to
 * CarApp. Back presses go to CarViewModel.back() before the activity may close. The window stays
 * awake and full screen, with the system bars hidden again each time focus returns.
 */
package ir.calvedor.car

import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    /**
     * Null until startCar succeeds. Assigning it recomposes the content.
     */
    private var startedCar by mutableStateOf<StartedCar?>(null)

    private data class StartedCar(
        val vm: CarViewModel,
        val lock: AppLockStore,
        val music: MusicPlayerViewModel,
    )

    private fun startCar() {
        // Any exception from building the store or view models is logged and leaves startedCar
        // null, which shows the retry screen.
        startedCar = runCatching {
            val lock = AppLockStore(this)
            val viewModels = ViewModelProvider(this)
            StartedCar(
                vm = viewModels.get(CarViewModel::class.java),
                lock = lock,
                music = viewModels.get(MusicPlayerViewModel::class.java),
            )
        }.onFailure { throwable ->
            Log.e("iDistanceCar", "Application initialization failed", throwable)
        }.getOrNull()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the display awake.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The value 0 gives transparent scrims for both bars in light and dark themes.
        enableEdgeToEdge(SystemBarStyle.auto(0, 0), SystemBarStyle.auto(0, 0))
        startCar()
        setContent {
            val car = startedCar
            if (car == null) {
                StartupRetryScreen { startCar() }
            } else {
                val vm = car.vm
                // Keyed on vm, so the callback is registered once per view model and removed when
                // this branch leaves composition.
                DisposableEffect(vm) {
                    val callback = object : OnBackPressedCallback(true) {
                        override fun handleOnBackPressed() {
                            // When back() returns false, the press closes the activity. When it
                            // returns true, the press is consumed.
                            if (!vm.back()) finish()
                        }
                    }
                    onBackPressedDispatcher.addCallback(callback)
                    onDispose { callback.remove() }
                }
                CarApp(vm, car.lock, car.music)
            }
        }
        // Hides the bars at start. onWindowFocusChanged repeats this whenever focus comes back.
        hideSystemBars()
    }

    // Immersive sticky — the head unit lives without a status/nav bar.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    private fun hideSystemBars() {
        // Lets content draw into the area the bars would take, instead of keeping inset padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val ctl = WindowCompat.getInsetsController(window, window.decorView)
        ctl.hide(WindowInsetsCompat.Type.systemBars())
        // An edge swipe shows the bars only for a moment over the content.
        ctl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
