package schema

/**
 * A readable state of an IoT plugin. getter is asked with the property name each time the state
 * is reported, so the value is always current.
 */
class IotProperty(
    val name: String,
    val description: String,
    val type: ValueType,
    val getter: (String) -> Any?
) {
    enum class ValueType {
        BOOLEAN,
        NUMBER,
        STRING
    }
}

typealias ParameterType = IotProperty.ValueType
