/*
 * Finds installed system apps whose launcher entry looks like an FM radio and tries to open one.
 * open() filters launcher activities through isSystemFmApp and passes one start lambda per package
 * to openFmRadio, which tries embedded sources, then those lambdas in order, and reports the first
 * success as an FmRadioResult.
 */
package ir.calvedor.car

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import java.util.Locale

class FmRadioLauncher(private val context: Context) {
    private val embedded: List<EmbeddedFmRadio> = emptyList()

    fun open(): FmRadioResult {
        val pm = context.packageManager
        // An exception while querying or filtering gives an empty candidate list instead of
        // propagating.
        val candidates = runCatching {
            pm.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                0,
            ).filter { resolveInfo ->
                val activity = resolveInfo.activityInfo ?: return@filter false
                // Skips disabled, non-exported and this app's own activities. distinctBy keeps the
                // first activity per package, and sorting by package name fixes the order in which
                // apps are tried.
                activity.enabled &&
                    activity.exported &&
                    activity.applicationInfo.enabled &&
                    activity.packageName != context.packageName &&
                    isSystemFmApp(
                        packageName = activity.packageName,
                        label = resolveInfo.loadLabel(pm).toString(),
                        systemApp = activity.applicationInfo.flags and
                            (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0,
                    )
            }.distinctBy { it.activityInfo.packageName }
                .sortedBy { it.activityInfo.packageName }
        }.getOrDefault(emptyList())
        return openFmRadio(
            embedded = embedded,
            external = candidates.map { candidate ->
                {
                    // NEW_TASK lets the start work from a non-Activity context; if it throws,
                    // openFmRadio catches it and tries the next candidate.
                    context.startActivity(
                        Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_LAUNCHER)
                            .setComponent(
                                ComponentName(
                                    candidate.activityInfo.packageName,
                                    candidate.activityInfo.name,
                                ),
                            )
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                    true
                }
            },
        )
    }
}

fun openFmRadio(
    embedded: List<EmbeddedFmRadio>,
    external: List<() -> Boolean>,
): FmRadioResult {
    // Embedded sources take priority, and any() stops at the first success. An exception counts as
    // a failure, so external [throws, returns true] gives EXTERNAL.
    if (embedded.any { candidate -> runCatching { candidate.isSupported() && candidate.open() }.getOrDefault(false) }) {
        return FmRadioResult.EMBEDDED
    }
    return if (external.any { launch -> runCatching(launch).getOrDefault(false) }) {
        FmRadioResult.EXTERNAL
    } else {
        FmRadioResult.UNAVAILABLE
    }
}

fun isSystemFmApp(packageName: String, label: String, systemApp: Boolean): Boolean {
    if (!systemApp) return false
    val identity = "$packageName $label".lowercase(Locale.ROOT)
    // Matches fm, fmradio or radio only as whole tokens bounded by start, end, dot, whitespace,
    // underscore or hyphen. "com.android.fmradio" matches and "radiohead" does not. The fixed
    // label set below is compared after trimming but without lowercasing.
    val englishFmToken = Regex("(^|[.\\s_-])(fm|fmradio|radio)([.\\s_-]|$)")
    return englishFmToken.containsMatchIn(identity) ||
        label.trim() in setOf("\u0631\u0627\u062f\u06cc\u0648", "\u0631\u0627\u062f\u064a\u0648", "\u6536\u97f3\u673a")
}
