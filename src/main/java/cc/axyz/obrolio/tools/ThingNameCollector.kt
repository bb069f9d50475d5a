/*
 * Appends each enabled thing's title followed by "、" to the shared builder and counts it in the
 * shared int ref. The text therefore ends with a trailing separator.
 */
package cc.axyz.obrolio.tools

import cc.axyz.obrolio.iot.core.Thing
import kotlin.jvm.internal.Ref

class ThingNameCollector(private val sb: StringBuilder, private val num: Ref.IntRef) : Function2<String, Thing, Unit> {

    override fun invoke(key: String, thing: Thing) {
        if (thing.enabled) {
            sb.append(thing.title).append("、")
            num.element++
        }
    }
}
