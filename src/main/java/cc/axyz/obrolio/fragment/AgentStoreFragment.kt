/*
 * Lists the user's custom agents as Plugin rows in a RecyclerView. onViewCreated wires a
 * PluginAdapter to the plugins list. Each onStart clears and refills that list and agentsByName
 * from AgentStore, toggles the empty view, and launches refreshAgentStore. onStart also puts the
 * agent store menu in SettingsActivity's header, and onStop removes it.
 */
package cc.axyz.obrolio.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import cc.axyz.obrolio.activity.SettingsActivity
import cc.axyz.obrolio.adapter.model.Plugin
import cc.axyz.obrolio.tools.mcp.AgentStore
import cc.axyz.obrolio.ui.model.AgentData
import app.plugins.PluginAdapter
import cc.obrolio.R
import common.ActivityBinding
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

class AgentStoreFragment : Fragment() {


    private val plugins = arrayListOf<Plugin>()
    private var binding: ActivityBinding? = null
    private lateinit var adapter: PluginAdapter

    fun getSpacingPx(): Int {
        val density = resources.displayMetrics.density
        // Converts 4dp to whole pixels by truncating: density 2.75 gives 11, and density 1.5 gives
        // 6.
        return (4 * density).toInt()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ActivityBinding.inflate(inflater, container)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, binding is null until the next onCreateView, so the binding!! reads in
        // onStart must not run in that gap.
        binding = null
    }

    // ========================= 已安装数据本地扫描 =========================
    val agentsByName = mutableMapOf<String, AgentData>()
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        activity?.setTitle("智能体列表")
        context?.let {
            // onViewCreated runs before onStart, so this lateinit adapter is set by the time
            // onStart calls notifyDataSetChanged.
            adapter = PluginAdapter(
                it,
                plugins,
                EmptyPluginAction,
                OpenAgentEditorAction(this),
                ShowAgentDetailAction(this),
                ConfirmDeleteAgentAction(this)
            )
            (binding?.container as RecyclerView?)?.setAdapter(adapter)
        }

    }


    override fun onStart() {
        agentsByName.clear()
        plugins.clear()

        // The lists are rebuilt from scratch on each start, so agents added or removed elsewhere
        // appear when the user returns.
        val agents = AgentStore.listAgents()

        agents.forEach { ag ->
            val plugin =
                Plugin("0", ag.name, ag.prompt, "0", "0", Uri.fromFile(File(requireContext().filesDir, "Agents/${ag.id}.jpg")).toString(), author = "自定义")
            plugin.isOfficial=false
            plugin.settings=true
            plugin.isInstalled=true
            plugins += plugin

            // Because the map is keyed by name, two agents with the same name leave only the last
            // one here, while both rows stay in plugins.
            agentsByName[ag.name]=ag
        }

        if (agents.isEmpty()) {
            (binding!!.emptyView as TextView).visibility = View.VISIBLE
            (binding!!.emptyView as TextView).text = "暂无智能体"
        } else {
            (binding?.emptyView as TextView?)?.visibility = View.INVISIBLE
        }

        // A full refresh suits this point because the whole list was rebuilt.
        adapter.notifyDataSetChanged()

        // 在智能体商店中设置顶部菜单
        val activity = activity as? SettingsActivity
        activity?.setHeaderRes(R.menu.agent_store_menu)
        
        // The refresh is launched on lifecycleScope, so it is cancelled when the fragment's
        // lifecycle is destroyed.
        lifecycleScope.launch { refreshAgentStore() }
        super.onStart()
    }

    override fun onStop() {
        // 在智能体商店中隐藏下拉菜单
        val activity = activity as? SettingsActivity
        activity?.setHeaderRes(-1)
        super.onStop()
    }

    companion object {
        /**
         * These values live in the companion, so every instance shares them and they outlast any
         * one fragment.
         */
        val loading = AtomicBoolean(false)
        val loadedIds = mutableSetOf<String>()

        // Names the callers use: the flag is set after a sync and sent once as client_agent_reload;
        // the set holds agents edited here that a sync must not overwrite.
        val reloadFlag get() = loading
        val refreshSucceeded get() = loading
        val needReload get() = loadedIds
        val pendingNames get() = loadedIds
    }

}
