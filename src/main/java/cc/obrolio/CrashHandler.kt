/*
 * Records an uncaught exception after the previously saved one, then starts the app's launch
 * activity again and kills the current process.
 */
package cc.obrolio

import android.content.Intent
import android.util.Log
import cc.axyz.obrolio.utils.AppLogger
import com.google.common.util.concurrent.AppState

class CrashHandler(val restartContext: ObroLioApplication, val context: ObroLioApplication) :
    Thread.UncaughtExceptionHandler {
    init {
        Thread.getDefaultUncaughtExceptionHandler()
    }

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        // The earlier saved text is kept, so each new crash trace is appended after the ones
        // before it.
        val stack = AppState.getLastException(context)
        val stackStr = Log.getStackTraceString(ex)
        AppLogger.error("CrashHandler", "uncaughtException: $stackStr")
        AppState.saveException(context, "$stack\n$stackStr")
        val application = ObroLioApplication.instance
        val restartApp = restartContext
        val packageManager = restartApp.packageManager
        val intent = packageManager.getLaunchIntentForPackage(restartApp.packageName)
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // NEW_TASK is needed because the activity is started from an Application context
            // rather than an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        restartApp.startActivity(intent)
        android.os.Process.killProcess(android.os.Process.myPid())
    }
}
