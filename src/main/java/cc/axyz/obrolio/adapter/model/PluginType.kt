/*
 * Kinds of plugin the adapter layer tells apart: Python and Live2D.
 */
package cc.axyz.obrolio.adapter.model

enum class PluginType {
    PYTHON,
    LIVE2D
}
