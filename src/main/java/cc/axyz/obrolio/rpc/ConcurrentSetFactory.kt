/*
 * Supplies a new, empty CopyOnWriteArraySet for any string argument; the argument is never read.
 */
package cc.axyz.obrolio.rpc

import java.util.concurrent.CopyOnWriteArraySet

object ConcurrentSetFactory : (String) -> MutableSet<String> {
    override fun invoke(it: String): MutableSet<String> = CopyOnWriteArraySet()
}
