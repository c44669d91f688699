/*
 * Remembers one verified account; verify succeeds only for the current generation, and revoke
 * clears the account and increments the generation, so earlier requests are rejected.
 */
package ir.calvedor.car

class OrganizationAccessSession {

    var generation = 0L
        private set

    private var verifiedAccount: String? = null

    fun allows(account: String): Boolean =
        account.isNotBlank() && account == verifiedAccount

    fun verify(account: String, requestedGeneration: Long): Boolean {
        if (account.isBlank() || requestedGeneration != generation) return false
        verifiedAccount = account
        return true
    }

    fun revoke() {
        verifiedAccount = null
        generation++
    }
}
