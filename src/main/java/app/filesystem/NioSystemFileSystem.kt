/*
 * Implements the file system operations on top of java.nio.file. stat reads basic attributes
 * without following links and turns them into FileMetadata, mapping zero timestamps to null. move
 * does an atomic replace and translates NIO exceptions into java.io ones.
 */
package app.filesystem

import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime

import unnamed.toFilePath

// 基于 NIO 的 FileSystem 实现。
//
// move() 只使用原子形式（ATOMIC_MOVE + REPLACE_EXISTING），这里**不**提供非原子回退。
open class NioSystemFileSystem : FileSystem() {

    final override fun stat(path: FilePath): FileMetadata? {
        val nioPath: Path = path.toNioPath()
        // Any FileSystemException, not only a missing file, makes stat return null. With
        // NOFOLLOW_LINKS a symlink reports its own attributes, and its raw target is stored
        // through toFilePath(false).
        val attrs = try {
            Files.readAttributes(nioPath, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        } catch (_: FileSystemException) {
            return null
        }

        val symlinkTarget = if (attrs.isSymbolicLink) Files.readSymbolicLink(nioPath) else null
        return FileMetadata(
            isRegularFile = attrs.isRegularFile,
            isDirectory = attrs.isDirectory,
            symlinkTarget = symlinkTarget?.toString()?.toFilePath(false),
            size = attrs.size(),
            createdAtMillis = attrs.creationTime()?.toNullableMillis(),
            lastModifiedAtMillis = attrs.lastModifiedTime()?.toNullableMillis(),
            lastAccessedAtMillis = attrs.lastAccessTime()?.toNullableMillis(),
        )
    }

    final override fun move(source: FilePath, target: FilePath) {
        try {
            Files.move(
                source.toNioPath(),
                target.toNioPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (e: NoSuchFileException) {
            throw FileNotFoundException(e.message)
        } catch (_: UnsupportedOperationException) {
            // 文件系统不支持 ATOMIC_MOVE。
            throw IOException("atomic move not supported")
        }
    }

    final override fun toString(): String = "NioSystemFileSystem"

    companion object {
        // 毫秒值为 0 时视为没有该时间，返回 null
        @JvmStatic
        fun FileTime.toNullableMillis(): Long? {
            val millis = toMillis()
            return if (millis == 0L) null else millis
        }
    }
}
