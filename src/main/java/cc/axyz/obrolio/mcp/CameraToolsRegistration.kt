/*
 * Registers two camera tools, both bound to BoardRegistry.defaults: one takes a photo and answers
 * a question about it, and one just opens the camera. When defaults is null, neither tool is
 * registered. Each tool declares back_camera as a boolean whose default is true.
 */
package cc.axyz.obrolio.mcp

import cc.axyz.obrolio.mcp.board.BoardRegistry

object CameraToolsRegistration:(BoardRegistry)->Unit {
    override fun invoke(board: BoardRegistry) {
        // The same non-null value goes to both TakePhotoAction and OpenCameraAction.
        BoardRegistry.defaults?.let {
            // The question argument declares no default value, while back_camera declares true.
            instance.registerTool(
                "self.camera.take_photo",
                """
                    Take a photo and explain it. Use this tool after the user asks you to see something.
                    Args:
                      `question`: The question that you want to ask about the photo.
                      `back_camera`: Whether to use the back camera. Default is `true`.
                    Return:
                      A JSON object that provides the photo information.
                """.trimIndent(),
                PropertySet(
                    listOf(
                        Property("question", PropertyType.STRING),
                        Property(
                            "back_camera",
                            PropertyType.BOOLEAN,
                            defaultValue = true
                        )
                    )
                ),
                TakePhotoAction(it)
            )
            // This tool reuses the back_camera declaration from take_photo but has no question
            // argument.
            instance.registerTool(
                "self.camera.open",
                """
                    Open the camera.
                    Args:
                      `back_camera`: Whether to use the back camera. Default is `true`.
                    Return:
                      A JSON object that provides the camera information.
                """.trimIndent(),
                PropertySet(
                    listOf(
                        Property(
                            "back_camera",
                            PropertyType.BOOLEAN,
                            defaultValue = true
                        )
                    )
                ),
                OpenCameraAction(it)
            )
        }
    }
}
