/*
 * Runs one tool and replies to the given message id. The tool's result is parsed into a JSONObject
 * and sent with sendResult. A result that fails to parse is logged and answered with an internal
 * error, and any exception from the tool is reported together with the method name.
 */
package cc.axyz.obrolio.mcp

import android.util.Log
import org.json.JSONException
import org.json.JSONObject

fun invokeToolCoroutine(
    toolToInvoke: McpTool,
    validatedInputArgs: PropertySet,
    messageId: Int,
    methodNameValue: String
){
    try {
        val execute = toolToInvoke.execute(validatedInputArgs)
        // This inner try keeps a parse failure reported as malformed output rather than as a tool
        // execution error.
        try {
            instance.sendResult(id = messageId, result = JSONObject(execute))
        } catch (jsonEx: JSONException) {
            Log.e("McpServer",
                "Error creating JSON object from string for replyResult: $execute",
                jsonEx)
            instance.sendError(messageId,"Internal server error: malformed result string")
        }
    } catch (toolExecException: Exception) {
        Log.e("McpServer","tools/call: Exception during $methodNameValue execution: ${toolExecException.message}",toolExecException)
        instance.sendError(messageId,("Error executing tool $methodNameValue: ${toolExecException.message}"))
    }
}
