package unnamed

/**
 * One complete frame read by MessageFramer: text (JSON) or binary.
 */
sealed class Message
