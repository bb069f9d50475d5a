/*
 * Registers the speaker volume tool on the McpServer singleton. It takes one required integer
 * "volume" limited to 0–100, and BoardRegistry.level3Instance carries out the change through
 * VolumeControlTool.
 */
package cc.axyz.obrolio.mcp

import cc.axyz.obrolio.mcp.board.BoardRegistry

object SetSpeakerVolumeInit : (BoardRegistry) -> Unit {
    override fun invoke(board: BoardRegistry) {
        val mcpServer = McpServer.instance
        val volumeController = BoardRegistry.level3Instance

        mcpServer.registerTool(
            "self.audio_speaker.set_volume",
            "Set the volume of the audio speaker. If the current volume is unknown, you must call `self.get_device_status` tool first and then call this tool.",
            PropertySet(listOf(
                Property("volume", PropertyType.INTEGER, null, 0.0, 100.0)
            )),
            VolumeControlTool(volumeController)
        )
    }
}
