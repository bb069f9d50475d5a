/*
 * Handles a pick in the agent list by storing the name in Message.currentAgentName and confirming
 * it with a toast. Any entry other than "💬 默认" also starts a LoadingDialogJob in lifecycleScope,
 * which is cancelled if the activity is destroyed.
 */
package cc.obrolio

import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import cc.axyz.obrolio.rpc.model.Message
import kotlinx.coroutines.launch

class AgentItemClickListener(private val activity: MainActivity) : AdapterView.OnItemClickListener {
    override fun onItemClick(
        parent: AdapterView<*>,
        clickedView: View,
        position: Int,
        id: Long
    ) {
        // The cast throws ClassCastException if the adapter holds anything but strings.
        val selected = parent.getItemAtPosition(position) as String
        Message.currentAgentName = selected
        Toast.makeText(activity.applicationContext, "已选择: $selected", Toast.LENGTH_SHORT).show()
        if (selected != "💬 默认") {
            activity.lifecycleScope.launch {
                LoadingDialogJob(activity,selected).run()
            }
        }
    }
}
