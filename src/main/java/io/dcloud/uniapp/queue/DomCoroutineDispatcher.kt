package io.dcloud.uniapp.queue

import io.dcloud.uniapp.UniSDKEngine
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * Runs coroutines on the DOM queue. The queue manager is looked up on each call, not stored,
 * because the manager builds this dispatcher while the engine is still being created.
 */
class DomCoroutineDispatcher : CoroutineDispatcher() {
    /**
     * Already on the DOM thread the block runs inline instead of being posted.
     */
    override fun isDispatchNeeded(context: CoroutineContext): Boolean {
        return !UniSDKEngine.getQueueManager().isOnDomThread()
    }

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        UniSDKEngine.getQueueManager().runOnDomQueue(block)
    }
}
