package unnamed

import java.nio.ByteBuffer
import java.nio.ByteOrder

import cc.axyz.obrolio.rpc.ClientMessageHandler
import cc.axyz.obrolio.rpc.ErrorLogger

import kotlin.text.Charsets

class MessageFramer(
    private val onMessageReceived: ClientMessageHandler,
    private val onError: ErrorLogger
) {

    /**
     * This buffer starts at 8192 bytes and feed grows it on demand.
     */
    private var buffer = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN)
    /**
     * A value of -1 means no header has been read for the current message.
     */
    private var expectedLength = -1
    private var currentMessageType: MessageType? = null
    private val headerSize = 1 + 4 // Type (1 byte) + Length (4 bytes)

    /**
     * Processes all complete messages in the buffer. A trailing partial message is compacted
     * to the front of the buffer; otherwise the buffer is cleared.
     */
    fun drainMessages() {
        buffer.flip() // Switch buffer to read mode.
        if (expectedLength > 0) {
            // A header parsed earlier was kept at the front, so its cached type and length are
            // used and it is skipped here.
            buffer.position(headerSize)
        }

        while (buffer.remaining() > 0 || expectedLength > 0) {
            // Step 1: Try to read the header if not already done.
            if (expectedLength == -1 || currentMessageType == null) {
                // Compaction keeps the partial header bytes for the next feed.
                if (buffer.remaining() < headerSize) {
                    buffer.compact()
                    return // Wait for more data for the header.
                }

                // Read and cache the message type.
                val typeValue = buffer.get()
                currentMessageType = try {
                    MessageType.entries.find { it.value == typeValue }
                        ?: throw IllegalArgumentException("Unknown message type: $typeValue")
                } catch (e: IllegalArgumentException) {
                    // Wrap the original exception to preserve the stack trace.
                    throw IllegalStateException("Invalid message type: $typeValue", e)
                }

                // Read the length.
                expectedLength = buffer.int
                if (expectedLength < 0) {
                    throw IllegalStateException("Invalid message length: $expectedLength")
                }
            }

            // Step 2: Check if the full payload is available.
            if (buffer.remaining() < expectedLength) {
                // The position moves back to the header start so compaction keeps the header in
                // front.
                buffer.position(buffer.position() - headerSize)
                buffer.compact()
                return // Wait for more data for the payload.
            }

            // Step 3: Read the payload.
            val bodyData = ByteArray(expectedLength)
            buffer.get(bodyData)

            // Step 4: Create the appropriate message object.
            val message = when (currentMessageType) {
                null -> {
                    throw IllegalStateException("Message type not determined")
                }
                MessageType.TEXT -> {
                    TextMessage(String(bodyData, Charsets.UTF_8))
                }
                MessageType.BINARY -> {
                    BinaryMessage(bodyData)
                }
            }

            // Notify the listener about the new message.
            onMessageReceived(message)

            // Step 5: Reset state *ONLY AFTER* a message is fully processed.
            // Initialize values to indicate a new message.
            expectedLength = -1
            currentMessageType = null
        }

        buffer.clear() // Reset the buffer for writing.
    }

    fun feed(bytes: Int, data: ByteArray) {
        try {
            // Check if buffer needs resizing.
            if (buffer.remaining() < bytes) {
                // Buffer is full or will be full, reallocate it.
                val newCapacity = maxOf(buffer.capacity() * 2, buffer.position() + bytes)
                val newBuffer = ByteBuffer.allocate(newCapacity).order(ByteOrder.LITTLE_ENDIAN)
                // After the flip only the written bytes are copied.
                buffer.flip()
                newBuffer.put(buffer)
                buffer.clear()
                buffer = newBuffer
            }

            buffer.put(data, 0, bytes)
            drainMessages()
        } catch (e: Exception) {
            // Reset the framer's state to handle the next message correctly.
            buffer.clear()
            expectedLength = -1
            currentMessageType = null
            onError(e)
        }
    }
}
