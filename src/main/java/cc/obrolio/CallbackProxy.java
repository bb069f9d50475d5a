package cc.obrolio;

import android.os.IBinder;

/**
 * IPC 调用结束回调接口的客户端代理对象。
 * <p>
 * 持有一个指向远程服务端对应 Binder 对象的引用。
 */
public final class CallbackProxy implements CallbackInterface {
    /**
     * 远程服务端 Binder 对象的引用。
     */
    public IBinder remote;
    @Override
    public IBinder asBinder() {
        // Returns the stored binder, which is null until remote is assigned.
        return remote;
    }
}
