package ir.calvedor.car

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

/**
 * A supervisor child of a parent scope whose pending tasks can be cancelled together.
 */
internal class AccountTaskScope(parent: CoroutineScope) : CoroutineScope {
    /**
     * Child of the parent's Job, so cancelling the parent cancels this scope too; one failing task
     * leaves its siblings running.
     */
    private val job = SupervisorJob(parent.coroutineContext[Job])
    override val coroutineContext = parent.coroutineContext + job

    /**
     * Cancels only the running children; the scope stays usable for new launches.
     */
    fun cancelPending() = job.cancelChildren()
}
