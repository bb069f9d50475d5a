/*
 * Turns one byte into two lowercase hex digits, so 15 gives "0f" and -16 gives "f0".
 */
package cc.axyz.obrolio.security

object HexByteStringifier : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence {
        return "%02x".format(value)
    }
}
