/*
 * Registers the media-controller tool only when BoardRegistry.level6Instance is non-null, passing
 * that value to MediaControlAction. Its single argument is typed as plain STRING, so play, pause,
 * next and previous appear only in the description text, not in the schema.
 */
package cc.axyz.obrolio.mcp

import cc.axyz.obrolio.mcp.board.BoardRegistry

object MediaControlToolRegistration :(BoardRegistry)-> Unit {
    override fun invoke(board: BoardRegistry) {
        BoardRegistry.level6Instance?.let {
            instance.registerTool(
                "self.media.controller",
                """
                    Control the media player.
                    Args:
                      `action`: The action to perform on the media player. Possible values: 'play', 'pause', 'next', 'previous'.
                    Return:
                      A JSON object that provides the operation result.
                """.trimIndent(),
                PropertySet(
                    listOf(
                        Property(
                            "action",
                            PropertyType.STRING
                        )
                    )
                ),
                MediaControlAction(
                    it
                )
            )
        }
    }
}
