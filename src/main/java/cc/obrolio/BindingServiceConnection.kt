/*
 * Hands the bound user service to the owner chosen by mode and reports the bind result. A live
 * binder is first queried for a same-process IUserService; otherwise a UserServiceProxy wraps the
 * remote binder. Mode 0 stores the service on the application and fires its one-shot bindCallback,
 * while other modes store it on the Shizuku activity with a toast. Disconnect clears the stored
 * service on the same owner.
 */
package cc.obrolio

import android.content.ComponentName
import android.content.ContextWrapper
import android.content.ServiceConnection
import android.os.IBinder
import android.widget.Toast
import cc.axyz.obrolio.utils.AppLogger
import userservice.IUserService
import userservice.UserServiceProxy

/**
 * 绑定服务连接
 *
 * @param mode 0 代表 [ObroLioApplication]，其他值代表 Shizuku 的 MainActivity
 */
class BindingServiceConnection(val context: ContextWrapper, val mode: Int) :
    ServiceConnection {
    /**
     * The context must match mode, or the cast below throws ClassCastException.
     */
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        when (mode) {
            0 -> {
                val app = context as ObroLioApplication
                // A null binder, or one whose process has died so pingBinder returns false, counts
                // as failure.
                if (binder != null && binder.pingBinder()) {
                    val service = binder.queryLocalInterface("cc.axyz.obrolio.shizuku.IUserService")
                        ?.let { it as? IUserService }
                        ?: UserServiceProxy().also { it.remote = binder }
                    app.userService = service
                    app.bindCallback?.invoke(true, "绑定成功")
                    // Cleared after use so the caller gets only one result per bind.
                    app.bindCallback = null
                    AppLogger.info("ObroLioApplication", "onServiceConnected")
                } else {
                    app.bindCallback?.invoke(false, "绑定失败")
                    app.bindCallback = null
                }
            }

            else -> {
                val activity = context as cc.axyz.obrolio.shizuku.MainActivity
                Toast.makeText(activity, "Shizuku服务连接成功", Toast.LENGTH_SHORT).show()
                if (binder != null && binder.pingBinder()) {
                    val service = binder.queryLocalInterface("cc.axyz.obrolio.shizuku.IUserService")
                        ?.let { it as? IUserService }
                        ?: UserServiceProxy().also { it.remote = binder }
                    activity.userService = service
                }
            }
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        when (mode) {
            0 -> {
                val app = context as ObroLioApplication
                app.userService = null
                // This only reports if a bind was still pending; after a success the callback is
                // already null.
                app.bindCallback?.invoke(false, "绑定失败")
                app.bindCallback = null
            }

            else -> {
                val activity = context as cc.axyz.obrolio.shizuku.MainActivity
                Toast.makeText(activity, "Shizuku服务连接断开", Toast.LENGTH_SHORT).show()
                activity.userService = null
            }
        }
    }
}
