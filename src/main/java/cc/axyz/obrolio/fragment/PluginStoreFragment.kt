/*
 * Shows the plugin store list and manages the plugin data behind it. safePlugins is the list
 * handed to PluginAdapter, whose install, update, remove and uninstall callbacks are built with
 * this fragment. onStart starts a resource extraction job unless one is still running and sets the
 * toolbar menu, which onStop clears. refreshPlugins starts a load coroutine only while the list is
 * empty. The companion holds a dotted version comparison and a confirm dialog that only its
 * buttons can close.
 */
package cc.axyz.obrolio.fragment

import app.plugins.PluginAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import bindings.ActivityBinding
import cc.obrolio.R
import cc.axyz.obrolio.adapter.model.Plugin
import cc.axyz.obrolio.activity.SettingsActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PluginStoreFragment : Fragment() {
    var loadJob: Job? = null
    var binding: ActivityBinding? = null

    /**
     * The list given to the adapter; refreshPlugins uses its emptiness to decide whether to load.
     */
    val safePlugins = ArrayList<Plugin>()
    // id -> (index in safePlugins, installed flag)
    val pluginsByName: MutableMap<String, Pair<Int, Boolean>> = mutableMapOf()

    lateinit var adapter: PluginAdapter

    fun refreshPlugins() {
        // Once plugins are present, no load starts again and the second view is hidden.
        if (safePlugins.isNotEmpty()) {
            (binding!!.secondView as TextView).visibility = View.INVISIBLE
            return
        }

        lifecycleScope.launch {
            LoadPluginsCoroutine(this@PluginStoreFragment).run()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = ActivityBinding.inflate(inflater, container)
        return binding!!.root as ConstraintLayout
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onStart() {
        context?.also {
            // True when no job exists yet or the last one finished, so a running extraction is
            // never started twice.
            if (loadJob?.isCompleted != false) {
                loadJob = lifecycleScope.launch {
                    ExtractResourcesCoroutine(it).run()
                }
            }
        }
        (activity as? SettingsActivity)?.setToolbarMenu(R.menu.plugin_menu)
        super.onStart()
    }

    override fun onStop() {
        (activity as? SettingsActivity)?.setToolbarMenu(-1)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        activity?.setTitle("")
        context?.also {
            // Created before refreshPlugins runs, and only when a context exists; without one, the
            // lateinit adapter stays unset.
            adapter = PluginAdapter(
                it,
                safePlugins,
                OnPluginInstallListener(this),
                OnPluginUpdateListener(this),
                OnPluginRemoveListener(this),
                UninstallPluginDialog(this)
            ).also { bt ->
                (binding?.firstView as RecyclerView?)?.adapter = bt
            }
        }
        refreshPlugins()
    }

    companion object {
        /**
         * 功能：比较两个版本字符串，第一个参数较大时返回1，相等时返回0，较小时返回-1。
         * version0 为空时返回-1，version1 为空时返回0。
         *
         * @param version0 要比较的第一个版本。
         * @param version1 要比较的第二个版本。
         */
        @JvmStatic
        fun compareVersions(fragment: PluginStoreFragment, version0: String?, version1: String?): Int {
            // Missing parts on either side count as 0 and parts that are not numbers also become
            // 0, so "1.2" equals "1.2.0" and "1.10" is greater than "1.9".
            if (version0 == null) return -1
            if (version1 == null) return 0
            // Mended: the split had no delimiter, so "1.0.1" parsed as one part, 0; versions are dotted.
            val v0 = version0.split('.').map { it.toIntOrNull() ?: 0 }
            val v1 = version1.split('.').map { it.toIntOrNull() ?: 0 }
            val maxLength = maxOf(v0.size, v1.size)
            for (index in 0 until maxLength) {
                val part0 = if (index in v0.indices) v0[index] else 0
                val part1 = if (index in v1.indices) v1[index] else 0
                when {
                    part0 < part1 -> return -1
                    part0 > part1 -> return 1
                }
            }
            return 0
        }

        /**
         * 显示插件确认的对话框。
         */
        @JvmStatic
        fun showConfirmDialog(fragment: PluginStoreFragment, message: String?) {
            MaterialAlertDialogBuilder(fragment.requireContext()).apply {
                setTitle("")
                setMessage(message)
                // Back and touches outside the dialog do not close it, so it closes only through
                // its buttons.
                setCancelable(false)
                setPositiveButton("") { dialog, _ ->
                    dialog?.dismiss()
                }
                setNegativeButton("") { dialog, _ ->
                    dialog?.dismiss()
                }
            }.show()
        }
    }
}
