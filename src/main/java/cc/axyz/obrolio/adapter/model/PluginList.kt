/*
 * Wraps one page of plugins together with its page and total counts.
 */
package cc.axyz.obrolio.adapter.model

data class PluginList(
    val currentPage: Int,
    val totalPage: Int,
    val totalNum: Int,
    val plugins: List<Plugin>
)
