/*
 * Function object that stores each file it receives into the checker's file field.
 */
package cc.axyz.obrolio.mcp.board

import java.io.File

class ImageFileSetterLambda(
    private val checker: PermissionChecker
): (File) -> Unit {
    override fun invoke(p1: File) {
        checker.file = p1
    }
}
