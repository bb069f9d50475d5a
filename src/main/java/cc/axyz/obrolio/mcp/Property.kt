/*
 * Holds one typed tool parameter with an optional default and, for INTEGER and NUMBER, optional
 * min/max bounds. The constructor checks the default against the type and bounds and throws
 * IllegalArgumentException on any mismatch. setValue and acceptValue apply the same checks to
 * later values. getValue returns the stored value through an unchecked cast. A failed check leaves
 * the previous value in place.
 */
package cc.axyz.obrolio.mcp

import android.util.Log

/**
 * PropertyBuilder is only another name for Property, so both resolve to this class.
 */
typealias PropertyBuilder = Property

class Property(
    val name: String,
    val type: PropertyType,
    defaultValue: Any? = null,
    val minValue: Double? = null,
    val maxValue: Double? = null
) {
    /**
     * Fixed at construction: a null default means no default, and getValue then needs a prior
     * setValue.
     */
    val hasDefault: Boolean = defaultValue != null
    /**
     * Starts as the default, if any, and is replaced only by a successful setValue.
     */
    private var value: Any? = null

    init {
        // INTEGER defaults must be an Int exactly, so a Long 5 is rejected. They are compared to
        // the Double bounds, so default 150 with max 100.0 throws.
        if (type == PropertyType.INTEGER) {
            if (minValue != null && maxValue != null && minValue > maxValue) {
                throw IllegalArgumentException("minValue cannot be greater than maxValue for $name")
            }
            if (defaultValue != null) {
                if (defaultValue !is Int) {
                    throw IllegalArgumentException("Default value for integer property $name must be an Int")
                }
                if (minValue != null && defaultValue < minValue) {
                    throw IllegalArgumentException("Default value for $name is below minimum $minValue")
                }
                if (maxValue != null && defaultValue > maxValue) {
                    throw IllegalArgumentException("Default value for $name exceeds maximum $maxValue")
                }
                this.value = defaultValue
            }
        } else if (type == PropertyType.NUMBER) {
            if (minValue != null && maxValue != null && minValue > maxValue) {
                throw IllegalArgumentException("minValue cannot be greater than maxValue for $name")
            }
            if (defaultValue != null) {
                if (defaultValue !is Number) {
                    throw IllegalArgumentException("Default value for integer property $name must be an Number")
                }
                if (minValue != null && defaultValue.toDouble() < minValue) {
                    throw IllegalArgumentException("Default value for $name is below minimum $minValue")
                }
                if (maxValue != null && defaultValue.toDouble() > maxValue) {
                    throw IllegalArgumentException("Default value for $name exceeds maximum $maxValue")
                }
                this.value = defaultValue
            }
        } else {
            // Non-numeric types may not carry bounds at all, even unused ones.
            if (minValue != null || maxValue != null) {
                throw IllegalArgumentException("Range limits (min/max) only apply to integer properties, not for $name")
            }
            if (defaultValue != null) {
                when (type) {
                    PropertyType.BOOLEAN -> {
                        if (defaultValue !is Boolean) {
                            throw IllegalArgumentException("Default value for boolean property $name must be a Boolean")
                        }
                    }
                    PropertyType.STRING -> {
                        if (defaultValue !is String) {
                            throw IllegalArgumentException("Default value for string property $name must be a String")
                        }
                    }
                    PropertyType.ARRAY -> {
                        if (defaultValue !is List<*>) {
                            throw IllegalArgumentException("Default value for array property $name must be a List")
                        }
                    }
                    else ->                             Log.w("McpModels", "Default value for property $name is not supported type $type")
                }
                this.value = defaultValue
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(): T {
        if (value == null && !hasDefault) {
            throw IllegalStateException("Value not set for property $name and no default value exists.")
        }
        return value as T
    }

    fun acceptValue(newValue: Any?) = setValue(newValue)

    /**
     * A null argument fails every type check and throws, and a rejected value leaves the earlier
     * value unchanged.
     */
    fun setValue(newValue: Any?) {
        val propName = name
        when (type) {
            PropertyType.BOOLEAN -> {
                if (newValue !is Boolean) {
                    throw IllegalArgumentException("Value for boolean property $propName must be a Boolean")
                }
                this.value = newValue
            }
            PropertyType.STRING -> {
                if (newValue !is String) {
                    throw IllegalArgumentException("Value for string property $propName must be a String")
                }
                this.value = newValue
            }
            PropertyType.ARRAY -> {
                if (newValue !is List<*>) {
                    throw IllegalArgumentException("Value for array property $propName must be a List")
                }
                this.value = newValue
            }
            PropertyType.INTEGER -> {
                // Only Int passes; e.g. 150 against a maxValue of 100.0 throws, while 100 is
                // accepted.
                if (newValue !is Int) {
                    throw IllegalArgumentException("Value for integer property $propName must be an Int")
                }
                if (minValue != null && newValue < minValue) {
                    throw IllegalArgumentException("Value for $propName ($newValue) is below minimum allowed: $minValue")
                }
                if (maxValue != null && newValue > maxValue) {
                    throw IllegalArgumentException("Value for $propName ($newValue) exceeds maximum allowed: $maxValue")
                }
                this.value = newValue
            }
            PropertyType.NUMBER -> {
                // Int, Long and Double all pass here and are stored without conversion.
                if (newValue !is Number) {
                    throw IllegalArgumentException("Value for number property $propName must be a Number")
                }
                if (minValue != null && newValue.toDouble() < minValue) {
                    throw IllegalArgumentException("Value for $propName ($newValue) is below minimum allowed: $minValue")
                }
                if (maxValue != null && newValue.toDouble() > maxValue) {
                    throw IllegalArgumentException("Value for $propName ($newValue) exceeds maximum allowed: $maxValue")
                }
                this.value = newValue
            }
        }
    }
}
