/*
 * Immutable list-row model for one agent, with built-in and selection flags.
 */
package cc.axyz.obrolio.ui.model

data class AgentItem(
    val id: String,
    val name: String,
    val iconUrl: String?,
    val isBuiltIn: Boolean = false,
    val isSelected: Boolean = false
) {
    /**
     * The text is labelled Agent, not AgentItem.
     */
    override fun toString(): String =
        "Agent(id=$id, name=$name, iconUrl=$iconUrl, isBuiltIn=$isBuiltIn, isSelected=$isSelected)"
}
