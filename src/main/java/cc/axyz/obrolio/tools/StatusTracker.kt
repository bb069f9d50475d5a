/*
 * Records the latest text and timestamp for each status code, and codes 1 and 4 also clear codes 2
 * and 8.
 */
package cc.axyz.obrolio.tools

object StatusTracker {
    val statusMap = LinkedHashMap<Int, Pair<String, Long>>()

    fun setStatus(
        state: Int,
        text: String,
    ) {
        if (state == 1 || state == 4) {
            statusMap.remove(2)
            statusMap.remove(8)
        }
        statusMap[state] = Pair(text, System.currentTimeMillis())
    }
}
