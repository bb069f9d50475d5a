/*
 * Binds one MarketItem to a settings callback, giving a no-argument action that passes that item.
 */
package cc.axyz.obrolio.ui.screens

/** 设置项动作封装 */
class SettingsItemAction(private val settingsAction: (MarketItem) -> Unit,
    private val item: MarketItem) : () -> Unit {

    /** 执行设置动作 */
    override fun invoke() {
        this@SettingsItemAction.settingsAction(item)
    }
}
