/*
 * Fetches the live2d_list resource list on the IO dispatcher, parses it and merges each entry into
 * the fragment's models and adapter, then scrolls to and selects the model whose dir equals
 * currentDir. A failed fetch or invalid JSON becomes null, which leaves the list unchanged but
 * still runs the selection pass.
 */
package cc.axyz.obrolio.fragment

import cc.axyz.obrolio.tools.PluginResourceSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object Live2DListLoader {
    suspend fun load(
        fragment: Live2DListFragment,
    ) {
        val json = withContext(Dispatchers.IO) {
            try {
                PluginResourceSync().fetchResourceList("live2d_list", false)
            } catch (e: Exception) {
                null
            }
        }

        val root = json?.let {
            try {
                JSONObject(it)
            } catch (e: Exception) {
                null
            }
        }
        val resources = root?.optJSONArray("resources")
        // Unknown models are appended one at a time; known ones are replaced in place and marked installed.
        resources?.let { ja ->
            for (i in 0 until ja.length()) {
                val r = ja.optJSONObject(i)
                val model = Live2DListFragment.parseModel(r)
                // installedDirs is the merge key; for example, with three models listed, a new dir
                // is appended at index 3 and notifyItemInserted(3) is sent, and because its dir is
                // then recorded, a repeat of that dir later in the same response takes the replace
                // branch.
                if (model.dir !in fragment.installedDirs) {
                    model.isInstalled = false
                    fragment.models.add(model)
                    fragment.installedDirs.add(model.dir)
                    fragment.adapter.notifyItemInserted(fragment.models.size - 1)
                    // Each appended item waits 20 ms before the next entry is processed.
                    delay(20)
                } else {
                    val j = fragment.indexOfModel(model)
                    // The fetched model replaces the stored entry at the same position and is then
                    // flagged installed, so the row is refreshed rather than moved.
                    fragment.models[j] = model
                    fragment.models[j].isInstalled = true
                    fragment.adapter.notifyItemChanged(j)
                }
            }
        }
        for (i in 0..<fragment.models.size) {
            if (fragment.models[i].dir == fragment.currentDir) {
                // binding!! requires the fragment's view to still exist when the load finishes;
                // only the first match is selected.
                fragment.binding!!.recyclerView.smoothScrollToPosition(i)
                fragment.adapter.selectPosition(i)
                break
            }
        }
    }
}
