package cc.obrolio

import android.widget.TextView
import cc.axyz.obrolio.utils.LrcLine

/**
 * Lyric state of the song playing, shown line by line in textView.
 */
class LyricManager {
    var songName = ""
    var artistName = ""
    var lines: List<LrcLine> = emptyList()
    var textView: TextView? = null
    var currentIndex = -1
}
