package cc.axyz.obrolio.tools

import android.content.Context
import android.content.Intent
import cc.obrolio.ObroLioApplication
import cc.obrolio.TermuxApi
import java.lang.ref.WeakReference

/**
 * Binding to the companion API app's service. TermuxServiceConnection fills in termuxApi and the
 * flags; port is the one the companion's server reported on start.
 */
class AppSingleton(val contextRef: WeakReference<ObroLioApplication>) {
    @Volatile
    var termuxApi: TermuxApi? = null
    val service: TermuxApi? get() = termuxApi
    @Volatile
    var bound = false
    var isBound: Boolean
        get() = bound
        @JvmName("setIsBound")
        set(value) {
            bound = value
        }
    @Volatile
    var connecting = false
    @Volatile
    var port = 0
    val callback = Callback()
    val connection = TermuxServiceConnection(this)

    /**
     * Binds to the companion's API service. True when bound already or the bind was accepted.
     */
    fun start(): Boolean {
        if (bound) return true
        val context = contextRef.get() ?: return false
        val intent = Intent("cc.axyz.obrolio.ITermuxApiInterface").setPackage("cc.axyz.obrolio.api")
        connecting = true
        val accepted = try {
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (e: SecurityException) {
            false
        }
        if (!accepted) connecting = false
        return accepted
    }

    /**
     * Called after returning from the companion app, which may have just started its service.
     */
    fun refresh() {
        if (!connecting) start()
    }

    companion object {
        @Volatile
        var instance: AppSingleton? = null
    }
}
