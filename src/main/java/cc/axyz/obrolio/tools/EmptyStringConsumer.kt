/*
 * A string sink that does nothing, usable wherever a (String) -> Unit handler is required.
 */
package cc.axyz.obrolio.tools

object EmptyStringConsumer : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
