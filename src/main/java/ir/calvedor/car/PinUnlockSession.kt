package ir.calvedor.car

import java.util.UUID

// Random marker valid only for this instance
class PinUnlockSession {
    private val marker = UUID.randomUUID().toString()

    /**
     * An empty string means locked.
     */
    fun save(unlocked: Boolean): String = if (unlocked) marker else ""

    /**
     * Only this instance's marker matches, so an unlock never carries over to a new session.
     */
    fun restore(saved: String): Boolean = saved.isNotEmpty() && saved == marker
}
