package unnamed

/**
 * String building helpers shared by the toString methods and path builders.
 */
object StringUtils {
    @JvmStatic
    fun appendAndToString(builder: StringBuilder, value: Any?, suffix: String): String =
        builder.append(value).append(suffix).toString()

    @JvmStatic
    fun concat(prefix: String, value: Any?): String = prefix + value

    /**
     * prefix + number + suffix, e.g. (42, "合成中... ", "%") gives "合成中... 42%".
     */
    @JvmStatic
    fun concat(number: Int, prefix: String, suffix: String): String = prefix + number + suffix

    @JvmStatic
    fun concatNumber(number: Long, prefix: String): String = prefix + number

    @JvmStatic
    fun join(first: String, middle: String, last: String): String = first + middle + last
}
