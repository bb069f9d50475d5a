/*
 * Holds a text payload as a Message with value-based equality.
 */
package unnamed

data class TextMessage(val text: String) : Message()
