package cc.obrolio

import android.app.Application
import cc.axyz.obrolio.security.DeviceConfig
import java.lang.ref.WeakReference
import userservice.IUserService

class ObroLioApplication : Application() {
    /**
     * Set by [BindingServiceConnection] while the Shizuku user service is bound; null otherwise.
     */
    var userService: IUserService? = null

    /**
     * One-shot bind result, answered and cleared by [BindingServiceConnection].
     */
    var bindCallback: ((Boolean, String) -> Unit)? = null

    val shizukuConnection = BindingServiceConnection(this, 0)

    override fun onCreate() {
        super.onCreate()
        instance = WeakReference(this)
        // Crashes are saved and the app is relaunched by the handler.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(this, this))
        DeviceConfig.loadSettings(this)
        VoiceController.instanceLazy.value.context = this
    }

    /**
     * Runs a command through the Shizuku user service. Null when the service is not bound.
     */
    fun runCmd(cmd: Array<String>): String? = userService?.runCmd(cmd)

    companion object {
        var instance: WeakReference<ObroLioApplication> = WeakReference(null)
        val INSTANCE get() = instance
        val instanceRef get() = instance
    }
}
