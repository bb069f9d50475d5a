package cc.axyz.obrolio.mcp

/**
 * Declared type of a tool parameter. The names match JSON Schema types in upper case.
 */
enum class PropertyType {
    BOOLEAN,
    INTEGER,
    NUMBER,
    STRING,
    ARRAY
}

typealias ValueType = PropertyType
