package cc.axyz.obrolio.ui.model

/**
 * equals still compares data alone, and equal actions hash equally.
 */
data class AvatarPickerAction(val data: String?) : UiAction() {
    // The action is always "avatarPicker"; it still takes part in hash and text
    override fun hashCode(): Int = "avatarPicker".hashCode() * 31 + (data?.hashCode() ?: 0)

    override fun toString(): String = "Operate(action=avatarPicker, data=$data)"

    fun actionValue(): String = "avatarPicker"
}
