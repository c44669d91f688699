package ir.calvedor.car

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Business
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Home page: the banner (dashboard picture, clock, organizations and music entries) above the
 * favourite ports and events as cards in the saved dashboard order. Comfortable cards are larger;
 * with the full artwork on, the picture fills the whole page instead of the banner. Driving mode
 * stops the pictures.
 */
@Composable
internal fun DashboardScreen(
    state: CarUiState,
    vm: CarViewModel,
    musicVm: MusicPlayerViewModel,
    showFmRadio: Boolean,
    showUserProfile: Boolean,
    drivingMode: Boolean,
    comfortableCards: Boolean,
    widgets: DashboardWidgetVisibility,
    onCustomize: () -> Unit,
    onMusic: () -> Unit,
    onLock: () -> Unit,
    onSettings: () -> Unit,
) {
    val fullArtwork = LocalFullDashboardArtwork.current && !drivingMode
    val dashboardItems = state.dashboardItems
    Box(Modifier.fillMaxSize()) {
        if (fullArtwork) {
            Image(painterResource(R.drawable.smart_car_dashboard), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background.copy(alpha = .35f)))
        }
        CatalogScreen(
            title = "داشبورد",
            subtitle = "پورت‌ها و رویدادهای منتخب",
            loading = state.loading,
            connection = state.connection,
            connectivity = state.deviceConnectivity,
            profile = state.userProfile,
            showUserProfile = showUserProfile,
            showBack = false,
            onBack = {},
            onLock = onLock,
            onSettings = onSettings,
            onCustomize = onCustomize,
            fullArtwork = fullArtwork,
        ) {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(if (comfortableCards) 360.dp else 280.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(18.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                item(key = "banner", span = { GridItemSpan(maxLineSpan) }) {
                    DashboardBanner(vm, musicVm, showFmRadio, drivingMode, fullArtwork, widgets, onMusic)
                }
                if (dashboardItems.isEmpty()) {
                    item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
                        Text(
                            text = "هنوز پورت یا رویدادی به داشبورد اضافه نشده است؛ در صفحه سازمان‌ها با نشان قلب اضافه کنید",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().padding(24.dp),
                        )
                    }
                }
                // Keys are "port:<id>" and "event:<id>", unique within the dashboard.
                items(dashboardItems, key = { it.key }) { item ->
                    when (item) {
                        is DashboardItem.PortItem -> PortCard(
                            port = item.port,
                            pending = item.port.id in state.pendingPortIds,
                            favorite = true,
                            sensitive = item.port.id in state.sensitivePortIds,
                            onToggleFav = vm::toggleFavorite,
                            onToggleSensitive = vm::togglePortSensitivity,
                            onToggle = vm::toggle,
                            onPress = vm::press,
                            onPwm = vm::setPwm,
                            compact = !comfortableCards,
                        )
                        is DashboardItem.EventItem -> OrganizationEventCard(
                            event = item.event,
                            favorite = true,
                            onToggleFavorite = vm::toggleFavoriteEvent,
                            compact = !comfortableCards,
                        )
                    }
                }
            }
        }
    }
}

/** The dashboard picture with the clock (when its widget is on) and the organizations and music entries. */
@Composable
private fun DashboardBanner(
    vm: CarViewModel,
    musicVm: MusicPlayerViewModel,
    showFmRadio: Boolean,
    drivingMode: Boolean,
    fullArtwork: Boolean,
    widgets: DashboardWidgetVisibility,
    onMusic: () -> Unit,
) {
    val picture = !drivingMode && !fullArtwork
    Box(
        Modifier
            .fillMaxWidth()
            .height(160.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(if (fullArtwork) Color.Transparent else MaterialTheme.colorScheme.primaryContainer),
    ) {
        if (picture) {
            Image(painterResource(R.drawable.smart_car_dashboard), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Row(Modifier.fillMaxSize().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            if (widgets.clock) {
                var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
                // Ticks at each minute's start.
                LaunchedEffect(Unit) {
                    while (true) {
                        delay(60_000 - now % 60_000)
                        now = System.currentTimeMillis()
                    }
                }
                val calendar = Calendar.getInstance().apply { timeInMillis = now }
                Column(Modifier.width(200.dp).fillMaxHeight()) {
                    with(
                        ClockCardContent(
                            hero = picture || fullArtwork,
                            time = SimpleDateFormat("HH:mm", Locale.US).format(Date(now)).toPersianDigits(),
                            date = PersianDate.today(calendar).display().toPersianDigits(),
                        ),
                    ) { this@Column.invoke() }
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FilledTonalButton(onClick = { vm.showOrganizations() }) {
                    Icon(Icons.Rounded.Business, null)
                    Text("سازمان‌های من", Modifier.padding(start = 8.dp))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (widgets.music) {
                        // onMusic itself refuses while driving.
                        FilledTonalButton(onClick = onMusic, enabled = !drivingMode) {
                            PlaybackTitleButtonContent(showSongTitle = true, musicVm.state.collectAsState())(this)
                        }
                    }
                    if (showFmRadio) FmRadioButton(musicVm)
                }
            }
        }
    }
}
