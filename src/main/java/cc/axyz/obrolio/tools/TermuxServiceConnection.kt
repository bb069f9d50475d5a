/*
 * Tracks the owner's binding to the companion API service. On connect it stores an interface,
 * registers the owner's callback, marks the owner bound and asks for the Termux service to start.
 * On disconnect it undoes those steps. All four outcomes clear the connecting flag.
 */
package cc.axyz.obrolio.tools

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import cc.obrolio.ApiProxy
import cc.obrolio.TermuxApi
import cc.axyz.obrolio.rpc.model.Message

class TermuxServiceConnection(val owner: AppSingleton) : ServiceConnection {

    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        owner.termuxApi =
            if (service == null) {
                null
            } else {
                // In the same process the binder hands back the TermuxApi object itself. When
                // there is no local object, or it has another type, calls go through an ApiProxy
                // wrapping the raw binder.
                val iin = service.queryLocalInterface("cc.axyz.obrolio.ITermuxApiInterface")
                if ((iin == null) || (iin !is TermuxApi)) {
                    ApiProxy().apply { remote = service }
                } else {
                    iin
                }
            }
        owner.termuxApi?.registerCallback(owner.callback)
        owner.bound = true
        owner.connecting = false
        // 绑定成功后启动 Termux 服务
        Message.startTermuxService()
    }

    override fun onServiceDisconnected(className: ComponentName) {
        owner.termuxApi?.unregisterCallback(owner.callback)
        owner.termuxApi = null
        owner.bound = false
        owner.connecting = false
    }

    /**
     * A dead binding leaves bound and termuxApi as they were, and so does a null binding below.
     */
    override fun onBindingDied(name: ComponentName?) {
        owner.connecting = false
    }

    override fun onNullBinding(name: ComponentName?) {
        owner.connecting = false
    }
}
