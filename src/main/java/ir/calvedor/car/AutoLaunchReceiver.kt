package ir.calvedor.car

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Opens the app when the head unit powers on, if HeadUnitSettings.autoLaunch is on. */
class AutoLaunchReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED || !HeadUnitSettings(context).autoLaunch) return
        context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
