/*
 * Opens CreateAgentActivity for a plugin. It passes the agent that matches the plugin's title in
 * the fragment's agentsByName, serialized as JSON under agentData.
 */
package cc.axyz.obrolio.fragment

import android.content.Intent
import cc.axyz.obrolio.activity.CreateAgentActivity
import cc.axyz.obrolio.adapter.model.Plugin
import com.google.gson.Gson

internal class OpenAgentEditorAction(
    val fragment: AgentStoreFragment
) : Function1<Plugin, Unit> {

    override fun invoke(plugin: Plugin) {
        val intent = Intent(fragment.context, CreateAgentActivity::class.java)
        // If no agent matches the title, Gson serializes null, and the extra holds the text null.
        intent.putExtra(
            "agentData",
            Gson().toJson(fragment.agentsByName[plugin.title])
        )
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        fragment.startActivity(intent)
    }
}
