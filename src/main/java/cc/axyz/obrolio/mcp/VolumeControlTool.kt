/*
 * Sets the output volume from the integer volume argument by casting the board object to
 * RecorderControl, then answers true.
 */
package cc.axyz.obrolio.mcp

import cc.axyz.obrolio.mcp.board.BoardMarkerB
import unnamed.RecorderControl

class VolumeControlTool(
    private val codec: BoardMarkerB,
): (PropertySet)-> McpValue {
    override fun invoke(propertyList: PropertySet): McpValue {
        val volumePercentage = propertyList["volume"].getValue<Int>()
        (codec as RecorderControl).setOutputVolume(volumePercentage)
        return TrueBooleanValue()
    }
}
