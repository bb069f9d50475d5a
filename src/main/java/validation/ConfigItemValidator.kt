/*
 * Checks a string value against a config item's type, bounds, required flag and pattern, and
 * returns the first failure found or ValidationSuccess.
 */
package validation

import cc.axyz.obrolio.plugin.config.model.ConfigItem
import com.google.common.primitives.ValidationResult
import java.util.regex.Pattern

/**
 * 配置项校验工具类
 */
object ConfigItemValidator {
    /**
     * 校验配置项值是否合法
     * @param value 字符串化后的值
     * @return ValidationSuccess, or ValidationError with the error message
     */
    fun validate(item:ConfigItem, value:String):ValidationResult {
        return when {
            // Number items are checked in this order: empty, parseable when min or max is set,
            // min, max, then pattern. An empty value fails even when the item is not required.
            item.type == "number" -> {
                if (value.isEmpty()) {
                    ValidationError("字段不能为空")
                } else if ((item.min != null || item.max != null) && value.toDoubleOrNull() == null) {
                    ValidationError("请输入有效的数字")
                } else if (item.min != null && value.toDouble() < item.min.toDouble()) {
                    ValidationError("数值不能小于${item.min}")
                } else if (item.max != null && value.toDouble()>item.max.toDouble()) {
                    ValidationError("数值不能大于${item.max}")
                } else if (item.required && value.isEmpty()) {
                    ValidationError("字段不能为空")
                } else if (item.pattern != null && !Pattern.matches(item.pattern, value)) {
                    ValidationError(item.errorMessage ?: item.hint ?: "格式不正确")
                } else {
                    ValidationSuccess
                }
            }
            // For other types, an empty value passes unless required, and Pattern.matches needs
            // the whole value to match.
            item.required && value.isEmpty() -> ValidationError("字段不能为空")
            item.pattern != null && !Pattern.matches(item.pattern, value) -> ValidationError(item.errorMessage?:item.hint ?: "格式不正确")
            else -> ValidationSuccess
        }
    }
}
