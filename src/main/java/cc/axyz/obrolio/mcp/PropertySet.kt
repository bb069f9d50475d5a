/*
 * Keeps properties in insertion order together with a name index; getProperty and get throw
 * NoSuchElementException for unknown names.
 */
package cc.axyz.obrolio.mcp

import java.util.NoSuchElementException

class PropertySet(
    initialProperties: List<Property> = emptyList()
) {
    val properties: MutableList<Property> = initialProperties.toMutableList()
    private val propertiesByName: MutableMap<String, Property> =
        initialProperties.associateByTo(LinkedHashMap()) { it.name }

    fun getProperty(name: String): Property {
        return propertiesByName[name] ?: throw NoSuchElementException("Property not found: $name")
    }

    operator fun get(name: String): Property = getProperty(name)

    fun addProperty(property: Property) {
        properties.add(property)
        // A repeated name keeps both entries in the list, but the index points to the newest one.
        propertiesByName[property.name] = property
    }
}
