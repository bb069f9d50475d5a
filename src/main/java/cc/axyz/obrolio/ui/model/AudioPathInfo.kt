/*
 * Pairs an emotion id with the relative path of its demo clip.
 */
package cc.axyz.obrolio.ui.model

data class AudioPathInfo(val emotion: Int, val demoPath: String)
