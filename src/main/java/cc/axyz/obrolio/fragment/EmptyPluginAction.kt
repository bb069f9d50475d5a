/*
 * A plugin action that does nothing, for callers that need a Function1<Plugin, Unit> with no
 * effect.
 */
package cc.axyz.obrolio.fragment

import cc.axyz.obrolio.adapter.model.Plugin

object EmptyPluginAction : Function1<Plugin, Unit> {

    override fun invoke(plugin: Plugin) {
    }
}
