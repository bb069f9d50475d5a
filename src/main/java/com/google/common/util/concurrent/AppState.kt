package com.google.common.util.concurrent

import android.content.Context

/**
 * Keeps the trace of the last crash across the restart that follows it.
 */
object AppState {
    // The same entry FeedbackReporter.clearCrashLog removes once a report is sent.
    private const val PREFS_CRASH = "crash_prefs"
    private const val KEY_LAST_EXCEPTION = "last_crash"

    @JvmStatic
    fun getLastException(context: Context): String =
        context.getSharedPreferences(PREFS_CRASH, Context.MODE_PRIVATE).getString(KEY_LAST_EXCEPTION, "") ?: ""

    /**
     * Written with commit(), because the process is killed right after.
     */
    @JvmStatic
    fun saveException(context: Context, stack: String) {
        context.getSharedPreferences(PREFS_CRASH, Context.MODE_PRIVATE).edit().putString(KEY_LAST_EXCEPTION, stack).commit()
    }
}
