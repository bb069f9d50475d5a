package cc.axyz.obrolio.utils

/**
 * 将字节格式化为两位小写十六进制字符串
 */
val hexByteFormatter: (Byte) -> CharSequence = { b -> "%02x".format(b) }
