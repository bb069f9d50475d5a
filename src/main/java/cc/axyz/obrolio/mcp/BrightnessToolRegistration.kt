/*
 * Registers the screen-brightness tool, declaring its single integer argument with a range of 0 to
 * 100, and binds it to BrightnessSetter over BoardRegistry.level4Instance.
 */
package cc.axyz.obrolio.mcp

import cc.axyz.obrolio.mcp.board.BoardRegistry

object BrightnessToolRegistration: (BoardRegistry) -> Unit {
    override fun invoke(board: BoardRegistry) {
        instance.registerTool(
            "self.screen.set_brightness",
            "Set the brightness of the screen.",
            PropertySet(
                listOf(
                    Property(
                        "brightness",
                        PropertyType.INTEGER,
                        minValue = 0.0,
                        maxValue = 100.0
                    )
                )
            ),
            BrightnessSetter(BoardRegistry.level4Instance)
        )
    }
}
