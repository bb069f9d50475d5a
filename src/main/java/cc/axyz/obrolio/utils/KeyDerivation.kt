/*
 * Turns salt into up to 32 key bytes: three rounds of neighbour-XOR and bit rotation, each
 * followed by SHA-256, then XOR-folding down when length is under 32; a length of 32 or more still
 * yields 32 bytes.
 */
package cc.axyz.obrolio.utils

import java.security.MessageDigest

object KeyDerivation {
    fun deriveKey(length: Int, salt: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        var current = salt
        
        // 执行3轮变换
        repeat(3) {
            // 字节混淆：原地与下一字节异或 + 循环左移3位
            val mixed = current.copyOf()
            for (i in mixed.indices) {
                val nextByte = mixed[(i + 1) % mixed.size]
                mixed[i] = (mixed[i].toInt() xor nextByte.toInt()).rotateLeft(3).toByte()
            }
            
            current = digest.digest(mixed)
        }
        
        // 长度不足32时折叠
        return if (length < 32) {
            // 折叠哈希结果以匹配期望长度
            current.foldIndexed(ByteArray(length)) { idx, acc, byte ->
                acc[idx % length] = (acc[idx % length].toInt() xor byte.toInt()).toByte()
                acc
            }
        } else {
            current
        }
    }

}
