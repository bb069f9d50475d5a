/*
 * Tests a map entry by its value: it returns true only when the entry's value equals the stored
 * string.
 */
package cc.axyz.obrolio.rpc

class EntryValueMatcher(
    private val key: String,
) : (Map.Entry<String, String>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, String>): Boolean {
        val entryKey = entry.key
        val entryValue = entry.value
        entryKey.toString()
        entryValue.toString()
        return entry.value == key
    }
}
