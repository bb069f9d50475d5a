package cc.obrolio

import kotlinx.coroutines.CoroutineScope

/**
 * Collects the activity's event flow and forwards every text to the UI.
 */
class CollectEventsLambda(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // collect suspends as long as the flow keeps running, and each item goes through kind 0.
        activity.messageQueue.messages.collect(StateFlowCollector(activity, 0))
    }
}
