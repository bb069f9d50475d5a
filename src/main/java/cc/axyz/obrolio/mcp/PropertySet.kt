package cc.axyz.obrolio.mcp

import java.util.NoSuchElementException

class PropertySet(
    initialProperties: List<Property2> = emptyList()
) {
    val properties: MutableList<Property2> = initialProperties.toMutableList()
    /**
     * Built once from the initial list. With duplicate names, the last entry wins lookups.
     */
    private val propertiesByName: MutableMap<String, Property2> =
        initialProperties.associateByTo(LinkedHashMap()) { it.name }

    fun getProperty(name: String): Property2 {
        return propertiesByName[name] ?: throw NoSuchElementException("Property not found: $name")
    }

    operator fun get(name: String): Property2 = getProperty(name)

    fun addProperty(property: Property2) {
        properties.add(property)
        propertiesByName[property.name] = property
    }
}
