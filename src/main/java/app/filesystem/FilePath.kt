package app.filesystem

import filesystem.PathBytes
import java.nio.file.Paths

/**
 * A file path kept as its UTF-8 bytes, separators as written.
 */
class FilePath(val bytes: PathBytes) : Comparable<FilePath> {

    /**
     * The drive letter of a path such as "C:" or "C:\dir", or null for any other path.
     */
    fun volumeLetter(): Char? {
        val text = bytes.utf8()
        if ('/' in text) return null
        if (text.length < 2 || text[1] != ':') return null
        val c = text[0]
        if (c !in 'a'..'z' && c !in 'A'..'Z') return null
        return c
    }

    fun toNioPath(): java.nio.file.Path = Paths.get(toString())

    override fun compareTo(other: FilePath): Int = bytes.compareTo(other.bytes)

    override fun equals(other: Any?): Boolean = other is FilePath && other.bytes == bytes

    override fun hashCode(): Int = bytes.hashCode()

    override fun toString(): String = bytes.utf8()
}
