/*
 * Shows a dialog with an agent's details. It finds the agent by the plugin's title in
 * agentsByName, inflates role_layout_info_dialog, and fills in the name and prompt. Each tool and
 * each built-in tool gets its own text row. A tool section is hidden when its list is empty, and
 * the hint view appears only when both lists are empty.
 */
package cc.axyz.obrolio.fragment

import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import cc.obrolio.R
import cc.axyz.obrolio.adapter.model.Plugin
import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal class ShowAgentDetailAction(
    val fragment: AgentStoreFragment
) : Function1<Plugin, Unit> {

    override fun invoke(plugin: Plugin) {
        // If no agent matches the title, the action ends here and no dialog appears.
        fragment.agentsByName[plugin.title]?.let { agent ->
            val inflate = LayoutInflater.from(fragment.requireContext()).inflate(
                R.layout.role_layout_info_dialog,
                null as ViewGroup?,
                false
            )
            val tvRoleTitle = inflate.findViewById<TextView>(R.id.tv_role_title)
            val tvRoleDesc = inflate.findViewById<TextView>(R.id.tv_role_desc)
            val lyRoleTools = inflate.findViewById<LinearLayout>(R.id.ly_role_tools)
            val lyRoleTools2 = inflate.findViewById<LinearLayout>(R.id.ly_role_tools_container)
            val lyRoleToolsBuild = inflate.findViewById<LinearLayout>(R.id.ly_role_tools_build)
            val lyRoleToolsBuild2 = inflate.findViewById<LinearLayout>(R.id.ly_role_tools_build_container)
            val roleToolsHintView = inflate.findViewById<TextView>(R.id.tv_role_tools_hint)
            // When hintRequired is true, the hint is hidden. It ends true whenever either tool
            // list has entries. For example, an empty tools list with two built-in tools sets it
            // to false and then to true, so the hint is GONE.
            var hintRequired = agent.tools.isNotEmpty()
            tvRoleTitle.text = agent.name
            tvRoleDesc.text = agent.prompt
            // Lets a long prompt scroll inside its TextView.
            tvRoleDesc.movementMethod = ScrollingMovementMethod()
            if (agent.tools.isNotEmpty()) {
                lyRoleTools.visibility = View.VISIBLE
                for (tool in agent.tools) {
                    // Rows are built in code. Each one gets the Material3 body style and
                    // getSpacingPx of padding above and below.
                    val textView = TextView(fragment.requireContext())
                    textView.text = "✅ $tool"
                    textView.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyMedium)
                    textView.setPadding(0, fragment.getSpacingPx(), 0, fragment.getSpacingPx())
                    // Rows go into the inner container, while lyRoleTools carries the section's
                    // visibility.
                    lyRoleTools2.addView(textView)
                }
            } else {
                lyRoleTools.visibility = View.GONE
                hintRequired = false
            }
            if (agent.toolsBuildIn.isNotEmpty()) {
                lyRoleToolsBuild.visibility = View.VISIBLE
                // Built-in tools on their own are enough to hide the hint.
                hintRequired = true
                for (tool2 in agent.toolsBuildIn) {
                    val textView2 = TextView(fragment.requireContext())
                    // The bolt prefix marks built-in tools apart from the ✅ rows above.
                    textView2.text = "🔩 $tool2"
                    textView2.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyMedium)
                    textView2.setPadding(0, fragment.getSpacingPx(), 0, fragment.getSpacingPx())
                    lyRoleToolsBuild2.addView(textView2)
                }
            } else {
                lyRoleToolsBuild.visibility = View.GONE
            }
            // Example: if both lists are empty, hintRequired stays false, so the hint is VISIBLE.
            roleToolsHintView.visibility = if (hintRequired) View.GONE else View.VISIBLE
            // The positive button has a null listener, so pressing it only closes the dialog.
            MaterialAlertDialogBuilder(fragment.requireContext())
                .setTitle("🔎 智能体详情")
                .setView(inflate).setPositiveButton("👍 确定", null).show()
        }
    }
}
