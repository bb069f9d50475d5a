package cc.axyz.obrolio.activity

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

// Collects the agent view model's events while the activity is at least started.
internal class CreateAgentStateObserver(
    private val activity: CreateAgentActivity
) {

    suspend fun invoke() {
        // Suspends until the activity is destroyed; collection stops below STARTED and restarts on
        // each return to STARTED.
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            val viewModel = activity.agentViewModel
            val stateFlow = viewModel.eventFlow
            stateFlow.collect(CreateAgentActionCollector(activity))
        }
    }
}
