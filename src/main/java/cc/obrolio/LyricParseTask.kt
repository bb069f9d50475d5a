/*
 * Turns LRC-style lyric text into time-stamped lines, sorted by time, and installs them on the
 * activity's lyric manager with an empty display. A line counts only if the whole line matches one
 * leading [m:s.f] tag. Lines that do not match, or whose text is blank after trimming, are
 * dropped. The index is reset to -1 so the next progress update picks the line afresh.
 */
package cc.obrolio

import cc.axyz.obrolio.utils.LrcLine
import cc.axyz.obrolio.utils.LyricTimeComparator
import java.util.regex.Pattern

internal fun parseLyric(activity: MainActivity, lrc: String, song: String, artist: String) {
    val lyricManager = activity.lyricManager
    val textView = activity.lrcTextView
    lyricManager.songName = song
    lyricManager.artistName = artist
    val lines = lrc.split("\n")
    val parsed = ArrayList<LrcLine>()
    // With several tags on one line, only the first becomes the time, and the remaining tags stay
    // in the text.
    val pattern = Pattern.compile("\\[(\\d+):(\\d+)[.:](\\d+)](.*)")
    for (line in lines) {
        var text = ""
        val matcher = pattern.matcher(line)
        if (matcher.matches()) {
            try {
                val group1 = matcher.group(1)
                val minute = if (group1 != null) group1.toLong() else 0L
                val group2 = matcher.group(2)
                val second = if (group2 != null) group2.toLong() else 0L
                var groupMs = matcher.group(3)
                if (groupMs == null) groupMs = "0"
                // Fraction digits are scaled to milliseconds: 1 digit = tenths, 2 = hundredths, 3+ = first three digits
                var ms = 0L
                if (groupMs.length == 1) {
                    ms = groupMs.toLong() * 100
                } else if (groupMs.length == 2) {
                    ms = groupMs.toLong() * 10
                } else if (groupMs.length >= 3) {
                    ms = groupMs.substring(0, 3).toLong()
                } else {
                    ms = 0
                }
                val lyricText = matcher.group(4)
                if (lyricText != null) {
                    text = lyricText.trim()
                }
                if (text.length > 0) {
                    // For "[01:02.5]Hi" this is 60000 + 2000 + 500 = 62500 ms.
                    val time = (minute * 60 * 1000) + (second * 1000) + ms
                    parsed.add(LrcLine(time, text))
                }
            } catch (e: Exception) {
                // A digit run too long for a Long throws here, so that line is skipped instead of
                // aborting the parse.
                e.printStackTrace()
            }
        }
    }
    // The progress lookup scans from the end and relies on ascending times.
    val sorted = parsed.sortedWith(LyricTimeComparator())
    lyricManager.lines = sorted
    lyricManager.textView = textView
    lyricManager.currentIndex = -1
    textView.setText("")
}
