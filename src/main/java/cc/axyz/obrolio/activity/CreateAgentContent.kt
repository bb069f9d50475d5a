package cc.axyz.obrolio.activity

import androidx.compose.runtime.Composable

// Compose content of CreateAgentActivity, starting at the given destination or at "create_agent".
internal class CreateAgentContent(
    private val activity: CreateAgentActivity,
    private val destination: String?
) {
    @Composable
    operator fun invoke() {
        // A null destination starts the nav host at the "create_agent" route.
        activity.appNavHost(destination ?: "create_agent")
    }
}
