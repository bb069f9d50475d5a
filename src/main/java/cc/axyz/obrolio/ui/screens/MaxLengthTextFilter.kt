package cc.axyz.obrolio.ui.screens

/** Passes the text on only while it fits within [maxLength] */
private class MaxLengthTextFilter(
    private val maxLength: Int,
    private val onMemoryChange: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(inputText: String) {
        // Overlong input is dropped whole, not truncated; the previous text stays.
        if (inputText.length <= maxLength) {
            onMemoryChange(inputText)
        }
    }
}
