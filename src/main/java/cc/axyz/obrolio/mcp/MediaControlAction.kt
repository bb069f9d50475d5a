/*
 * Turns an "action" property into a media key event sent through RecorderControl. It answers with
 * a JSON-shaped string that reports success or lists the allowed actions.
 */
package cc.axyz.obrolio.mcp

import android.view.KeyEvent
import cc.axyz.obrolio.mcp.board.BoardMarkerR
import unnamed.RecorderControl

class MediaControlAction(private val controller: BoardMarkerR): (PropertySet) -> McpValue {
    override fun invoke(properties: PropertySet): McpValue {
        val action = properties.getProperty("action").getValue<String>()
        // Matching is exact and case-sensitive, so "Play" falls through to the error branch.
        when (action) {
            "play" -> {
                RecorderControl.sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY)
            }
            "pause" -> {
                RecorderControl.sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE)
            }
            "next" -> {
                RecorderControl.sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT)
            }
            "previous" -> {
                RecorderControl.sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
            }
            else -> {
                return StringValue("""{"success": false, "message": "Invalid action, allowed: 'play', 'pause', 'next', 'previous'"}""")
            }
        }
        // Reached for each of the four known actions once sendMediaKey returns; nothing checks the
        // effect of the key.
        return StringValue("""{"success": true}""")
    }
}
