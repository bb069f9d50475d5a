package cc.axyz.obrolio.utils

/**
 * Orders lyric lines by their time, earliest first.
 */
class LyricTimeComparator : Comparator<LrcLine> {
    override fun compare(a: LrcLine, b: LrcLine): Int = a.time.compareTo(b.time)
}
