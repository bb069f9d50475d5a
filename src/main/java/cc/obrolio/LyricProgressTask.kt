/*
 * Shows the lyric line that matches a playback position in milliseconds. When no lyrics are
 * loaded, it shows the song and artist with an mm:ss time instead. Nothing happens until
 * parseLyric has set the text view.
 */
package cc.obrolio

internal fun updateLyricProgress(activity: MainActivity, progress: Long) {
    val lyricManager = activity.lyricManager
    if (lyricManager.textView != null) {
        if (lyricManager.lines.isNotEmpty()) {
            // Scans backward so the first line with time <= progress is the latest one started.
            // For times 0, 5000 and 9000 at progress 6000, previous() returns index 1, and
            // nextIndex() then gives 1.
            val listIterator = lyricManager.lines.listIterator(lyricManager.lines.size)
            var currentIndex = -1
            while (true) {
                if (!listIterator.hasPrevious()) {
                    break
                }
                if (listIterator.previous().time <= progress) {
                    currentIndex = listIterator.nextIndex()
                    break
                }
            }
            // The text is set only when the index changes, and it is cleared once when the
            // position falls before the first line.
            if (currentIndex != -1 && currentIndex != lyricManager.currentIndex) {
                val lyricText = lyricManager.lines[currentIndex].text
                val textView = lyricManager.textView;
                textView?.setText(lyricText);
                lyricManager.currentIndex = currentIndex
            } else if (currentIndex == -1 && lyricManager.currentIndex != -1) {
                val fallbackText = "";
                val textView = lyricManager.textView;
                textView?.setText(fallbackText);
                lyricManager.currentIndex = -1
            }
        } else {
            // For example, 125000 ms gives 125 s, which shows as "02:05".
            val seconds = progress / 1000
            // Was "%%02d:%%02d", which printed the literal text "%02d:%02d" instead of the time.
            val formatted = String.format("%02d:%02d", seconds / 60, seconds % 60)
            val statusText = "正在播放：${lyricManager.songName} - ${lyricManager.artistName} $formatted"
            val textView = lyricManager.textView;
            textView?.setText(statusText);
        }
    }
}
