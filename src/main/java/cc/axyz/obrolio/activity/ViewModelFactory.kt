/*
 * Builds view models for a ViewModelProvider. The requested class is tested against AgentViewModel
 * first and then VoiceViewModel. The matching model is built from agentData when that is set, and
 * with its no-argument constructor otherwise. Both models built by one factory therefore start
 * from the same agent.
 */
package cc.axyz.obrolio.activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import cc.axyz.obrolio.ui.model.AgentData
import cc.axyz.obrolio.ui.model.AgentViewModel
import cc.axyz.obrolio.ui.model.VoiceViewModel

// Creates the agent and voice view models, seeded with the given agent if there is one.
class ViewModelFactory(
    val agentData: AgentData?
) : ViewModelProvider.Factory {

    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        val agentViewModelClass = AgentViewModel::class.java
        // This test also passes when the requested class is a supertype of AgentViewModel, so a
        // request for ViewModel itself returns an AgentViewModel.
        if (modelClass.isAssignableFrom(agentViewModelClass)) {
            if (agentData == null) {
                @Suppress("UNCHECKED_CAST")
                return AgentViewModel() as T
            } else {
                @Suppress("UNCHECKED_CAST")
                return AgentViewModel(agentData) as T
            }
        }
        
        val voiceViewModelClass = VoiceViewModel::class.java
        if (modelClass.isAssignableFrom(voiceViewModelClass)) {
            if (agentData == null) {
                @Suppress("UNCHECKED_CAST")
                return VoiceViewModel() as T
            } else {
                @Suppress("UNCHECKED_CAST")
                return VoiceViewModel(agentData) as T
            }
        }
        
        // Any other class ends here, including subclasses of either model.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
