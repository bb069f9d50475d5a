package androidx.media3.ui

import android.content.DialogInterface
import cc.axyz.obrolio.adapter.model.Plugin
import cc.axyz.obrolio.fragment.AgentStoreFragment
import cc.axyz.obrolio.tools.mcp.AgentStore
import cc.axyz.obrolio.tools.mcp.McpAgentRegistry
import java.io.File

/**
 * Positive dialog buttons; kind 1 deletes the agent of an AgentStoreFragment row.
 */
class l_2(private val owner: Any, private val item: Any, private val kind: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            1 -> {
                val fragment = owner as AgentStoreFragment
                val agent = fragment.agentsByName[(item as Plugin).title] ?: return
                // 删除智能体文件和头像
                agent.filePath?.let { File(it).delete() }
                File(fragment.requireContext().filesDir, "Agents/${agent.id}.jpg").delete()
                synchronized(McpAgentRegistry.agents) {
                    McpAgentRegistry.agents.remove(agent.name)
                }
                AgentStore.loadBindings()
                // Re-attaching runs onStart again: the list is rebuilt and the server is sent the
                // remaining agents. Two transactions, since one holding both changes nothing.
                fragment.parentFragmentManager.beginTransaction().detach(fragment).commitNow()
                fragment.parentFragmentManager.beginTransaction().attach(fragment).commitNow()
            }
        }
    }
}
