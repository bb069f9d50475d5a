/*
 * Formats one byte as two lowercase hex digits; -1 gives "ff", 10 gives "0a".
 */
package cc.axyz.obrolio.security

object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence {
        return "%02x".format(value)
    }
}
