/*
 * Keeps each user's favorite ports, events and display order in one private SharedPreferences file
 * as Gson JSON. Each list is stored under a key built from username and driver, with "events:" and
 * "order:" prefixes for the last two. load repairs unreadable port data, while the event and order
 * reads just fall back to empty.
 */
package ir.calvedor.car.data

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale

class FavoriteStore(context: Context) {
    private val preferences = context.getSharedPreferences("favorite_ports", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val type = object : TypeToken<List<Port>>() {}.type

    fun load(username: String, driver: String = "راننده اصلی"): List<Port> {
        val key = key(username, driver)
        // A missing entry parses as "[]", and malformed JSON throws and becomes null here instead
        // of crashing.
        val loaded = runCatching { gson.fromJson<List<Port>>(preferences.getString(key, "[]"), type) }.getOrNull()
        val safePorts = safePorts(loaded ?: emptyList())
        // Rewrite the stored list when it was unreadable or had to be cleaned up
        if (loaded != safePorts) {
            preferences.edit().putString(key, gson.toJson(safePorts)).apply()
        }
        return safePorts
    }

    fun save(username: String, ports: List<Port>, driver: String = "راننده اصلی") {
        preferences.edit().putString(key(username, driver), gson.toJson(safePorts(ports))).apply()
    }

    fun loadEvents(username: String, driver: String): List<OrganizationEvent> {
        val eventType = object : TypeToken<List<OrganizationEvent>>() {}.type
        // Any exception, whether from parsing or from safeOrganizationEvents, yields an empty
        // list, and unlike load nothing is rewritten.
        return runCatching {
            val raw = gson.fromJson<List<OrganizationEvent>>(preferences.getString("events:${key(username, driver)}", "[]"), eventType) ?: emptyList()
            safeOrganizationEvents(raw)
        }.getOrNull() ?: emptyList()
    }

    fun saveEvents(username: String, events: List<OrganizationEvent>, driver: String) {
        // distinctBy keeps the first event with each id and drops later ones.
        preferences.edit().putString("events:${key(username, driver)}", gson.toJson(events.distinctBy { it.id })).apply()
    }

    fun loadOrder(username: String, driver: String): List<String> {
        val orderType = object : TypeToken<List<String>>() {}.type
        // filterNotNull drops null entries a JSON array may hold, and distinct keeps first
        // occurrences.
        return runCatching { (gson.fromJson<List<String>>(preferences.getString("order:${key(username, driver)}", "[]"), orderType) ?: emptyList()).filterNotNull().distinct() }.getOrDefault(emptyList())
    }

    fun saveOrder(username: String, order: List<String>, driver: String) {
        preferences.edit().putString("order:${key(username, driver)}", gson.toJson(order.distinct())).apply()
    }

    /**
     * For example, " User1 " with driver "A" gives "user1::A" before encoding, so username case is
     * ignored but driver case is not. URL-safe Base64 has no ':', so prefixed keys never collide
     * with bare ones.
     */
    private fun key(username: String, driver: String): String = Base64.encodeToString("${username.trim().lowercase(Locale.ROOT)}::${driver.trim()}".toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP)
}
