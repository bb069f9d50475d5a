package okio.internal

import app.filesystem.FilePath
import filesystem.ByteBuf
import filesystem.PathBytes
import okio.ByteString.Companion.encodeUtf8
import java.io.File

/**
 * Path parsing shared by the file path helpers: the two separators, and turning text in a buffer
 * into a FilePath.
 */
object c {
    @JvmField
    val a: PathBytes = "/".encodeUtf8()

    @JvmField
    val b: PathBytes = "\\".encodeUtf8()

    private val dot: PathBytes = ".".encodeUtf8()
    private val dotDot: PathBytes = "..".encodeUtf8()

    private fun toSlash(byte: Byte): PathBytes = when (byte.toInt().toChar()) {
        '/' -> a
        '\\' -> b
        else -> throw IllegalArgumentException("not a directory separator: $byte")
    }

    private fun indexOfSlash(buffer: ByteBuf): Long {
        val s = buffer.indexOf('/'.code.toByte())
        val bs = buffer.indexOf('\\'.code.toByte())
        return if (s == -1L) bs else if (bs == -1L) s else minOf(s, bs)
    }

    /**
     * Reads the whole buffer as a path. A leading root or volume ("/", "\\", "C:", "C:\") is kept;
     * empty and "." segments are dropped; with normalize, ".." removes the segment before it.
     */
    @JvmStatic
    fun d(buffer: ByteBuf, normalize: Boolean): FilePath {
        var slash: PathBytes? = null
        val result = ByteBuf()
        var leadingSlashCount = 0
        while (buffer.rangeEquals(0L, a) || buffer.rangeEquals(0L, b)) {
            val byte = buffer.readByte()
            slash = slash ?: toSlash(byte)
            leadingSlashCount++
        }
        val windowsUncPath = leadingSlashCount >= 2 && slash == b
        if (windowsUncPath) {
            result.write(slash!!)
            result.write(slash)
        } else if (leadingSlashCount > 0) {
            result.write(slash!!)
        } else {
            val limit = indexOfSlash(buffer)
            slash = slash ?: if (limit == -1L) toSlash(File.separator[0].code.toByte()) else toSlash(buffer[limit])
            // A volume letter and colon, like "C:", is kept with the slash after it if there is one.
            if (slash == b && buffer.size >= 2L && buffer[1L] == ':'.code.toByte() && buffer[0L].toInt().toChar().let { it in 'a'..'z' || it in 'A'..'Z' }) {
                if (limit == 2L) result.write(buffer, 3L) else result.write(buffer, 2L)
            }
        }
        val absolute = result.size > 0L
        val parts = mutableListOf<PathBytes>()
        while (!buffer.exhausted()) {
            val limit = indexOfSlash(buffer)
            val part: PathBytes
            if (limit == -1L) {
                part = buffer.readByteString()
            } else {
                part = buffer.readByteString(limit)
                buffer.readByte()
            }
            if (part == dotDot) {
                if (absolute && parts.isEmpty()) {
                    // Going above the root stays at the root.
                } else if (!normalize || parts.isEmpty() || parts.last() == dotDot) {
                    parts.add(part)
                } else if (!windowsUncPath || parts.size != 1) {
                    parts.removeAt(parts.size - 1)
                }
            } else if (part != dot && part != PathBytes.EMPTY) {
                parts.add(part)
            }
        }
        for (i in parts.indices) {
            if (i > 0) result.write(slash!!)
            result.write(parts[i])
        }
        if (result.size == 0L) result.write(dot)
        return FilePath(result.readByteString())
    }
}
