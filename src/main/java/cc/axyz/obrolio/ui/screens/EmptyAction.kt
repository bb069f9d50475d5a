package cc.axyz.obrolio.ui.screens

/** 空操作动作 */
object EmptyAction : () -> Unit {

    /** 空方法实现 */
    override fun invoke() {
        // 空方法
    }
}
