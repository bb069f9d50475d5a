package cc.axyz.obrolio.ui.model

import android.util.Log

/**
 * Set once a list could not be loaded from the server: from then on the screens keep the sample
 * items they were given and make no request.
 */
object SampleMode {
    @Volatile
    var enabled = false

    fun enterFromEmpty(what: String) {
        Log.w("SampleMode", "$what: the server gave no list")
        enabled = true
    }

    fun enterFromFailure(e: Throwable?, what: String) {
        Log.w("SampleMode", "$what: loading failed", e)
        enabled = true
    }
}
