/*
 * Persists per-scope port usage statistics and recent command logs as JSON in private shared
 * preferences, under separate "usage_" and "commands_" keys for each scope. Every write reloads
 * the stored list through the load methods first, so data passes through safePortUsage or
 * safeCommandHistory before being changed and rewritten.
 */
package ir.calvedor.car.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ir.calvedor.car.CommandLog

class VehicleHistoryStore(context: Context) {
    private val prefs = context.getSharedPreferences("vehicle_history", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val usageType = object : TypeToken<List<PortUsage>>() {}.type
    private val commandType = object : TypeToken<List<CommandLog>>() {}.type

    fun loadUsage(scope: String): List<PortUsage> {
        // Any failure while reading or parsing, such as malformed JSON, yields an empty list
        // instead of an exception.
        return runCatching {
            safePortUsage(gson.fromJson<List<PortUsage>>(prefs.getString("usage_$scope", "[]"), usageType).orEmpty())
        }.getOrDefault(emptyList())
    }

    fun recordUsage(scope: String, port: Port, active: Boolean? = null): List<PortUsage> {
        val now = System.currentTimeMillis()
        val list = loadUsage(scope).toMutableList()
        val index = list.indexOfFirst { it.portId == port.id }
        val current = list.getOrNull(index) ?: PortUsage(
            portId = port.id,
            portName = port.displayName
        )

        // Time is added only when the port is switched off after a recorded start; e.g.
        // activeSince 1000 and now 4000 adds 3000 ms, clamped to zero if the clock went backwards.
        val elapsed = if (active == false && current.activeSince > 0L) {
            (now - current.activeSince).coerceAtLeast(0L)
        } else {
            0L
        }
        val updated = current.copy(
            portName = port.displayName,
            commandCount = current.commandCount + 1,
            totalActiveMillis = current.totalActiveMillis + elapsed,
            lastUsedAt = now,
            activeSince = when (active) {
                // Keeps an existing start time, so a repeated "on" command does not restart the
                // timer.
                true -> current.activeSince.takeIf { it > 0L } ?: now
                false -> 0L
                // Null means the command does not change active state, so any running timer
                // continues.
                null -> current.activeSince
            }
        )

        if (index >= 0) list[index] = updated else list.add(updated)
        prefs.edit().putString("usage_$scope", gson.toJson(list)).apply()
        // The list is stored in insertion order but returned most recently used first.
        return list.sortedByDescending { it.lastUsedAt }
    }

    fun finishTimedUsage(scope: String, port: Port): List<PortUsage> {
        val now = System.currentTimeMillis()
        val list = loadUsage(scope).toMutableList()
        val index = list.indexOfFirst { it.portId == port.id }
        // Unknown ports and ports with no running timer are returned unchanged, and nothing is
        // written.
        if (index < 0) return list
        val current = list[index]
        if (current.activeSince <= 0L) return list
        list[index] = current.copy(
            totalActiveMillis = current.totalActiveMillis + (now - current.activeSince).coerceAtLeast(0L),
            activeSince = 0L
        )
        prefs.edit().putString("usage_$scope", gson.toJson(list)).apply()
        return list.sortedByDescending { it.lastUsedAt }
    }

    fun loadCommands(scope: String): List<CommandLog> {
        return runCatching {
            safeCommandHistory(
                gson.fromJson<List<CommandLog>>(prefs.getString("commands_$scope", "[]"), commandType).orEmpty()
            )
        }.getOrDefault(emptyList())
    }

    fun saveCommand(scope: String, command: CommandLog): List<CommandLog> {

        val current = listOf(command) + loadCommands(scope)

        // The new command comes first, so distinctBy keeps it over an older log with the same id,
        // and take(30) drops the oldest entries beyond thirty.
        val unique = current.distinctBy { it.id }.take(30)
        prefs.edit().putString("commands_$scope", gson.toJson(unique)).apply()
        return unique
    }
}
