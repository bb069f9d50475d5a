/*
 * Receives incoming Binder transactions for TermuxApi and turns them into calls on the subclass's
 * request, registerCallback and unregisterCallback, writing results back into the reply parcel.
 * The constructor attaches this object under the interface descriptor. As a result, a same-process
 * queryLocalInterface with that descriptor gets the stub itself rather than a proxy. Codes that
 * this class does not handle are left to Binder's default handling.
 */
package cc.obrolio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cc.axyz.obrolio.tools.Callback;

/**
 * Native API 接口。
 * 该接口允许第三方应用通过 AIDL（Android 接口定义语言）进行跨进程通信。
 * 提供注册回调、解注册回调、文本请求的方法。
 */
public abstract class ApiStub extends Binder implements TermuxApi {
    public static final int defaultCode = 0;
    /**
     * 构造函数。
     * 将自己注册到 Binder 机制中。
     */
    public ApiStub() {
        this.attachInterface(this, "cc.axyz.obrolio.ITermuxApiInterface");
    }
    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only codes 1 through 0xffffff must carry the descriptor token. The descriptor query code
        // lies above that range, so it is answered without a token check.
        if (code >= 1 && code <= 0xffffff) {
            data.enforceInterface("cc.axyz.obrolio.ITermuxApiInterface");
        }
        switch (code) {
            case 1598968902:
                reply.writeString("cc.axyz.obrolio.ITermuxApiInterface");
                return true;
            case 1: {
                String _arg0;
                _arg0 = data.readString();
                String _result = this.request(_arg0);
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
            case 2: {
                CallbackInterface _arg0 = null;
                IBinder binder = data.readStrongBinder();
                // A null binder reaches unregisterCallback as null. A callback living in this
                // process is used directly, while one from another process is wrapped in a
                // CallbackProxy that holds its binder.
                if (binder != null) {
                    IInterface iin = binder.queryLocalInterface("cc.axyz.obrolio.ICallback");
                    if (iin instanceof CallbackInterface) {
                        _arg0 = (CallbackInterface) iin;
                    } else {
                        CallbackProxy proxy = new CallbackProxy();
                        _arg0 = proxy;
                        proxy.remote = binder;
                    }
                }
                this.unregisterCallback((Callback) _arg0);
                reply.writeNoException();
                return true;
            }
            case 3: {
                CallbackInterface _arg0 = null;
                IBinder binder = data.readStrongBinder();
                if (binder != null) {
                    IInterface iin = binder.queryLocalInterface("cc.axyz.obrolio.ICallback");
                    if (iin instanceof CallbackInterface) {
                        _arg0 = (CallbackInterface) iin;
                    } else {
                        CallbackProxy proxy = new CallbackProxy();
                        _arg0 = proxy;
                        proxy.remote = binder;
                    }
                }
                // Registration reads its argument exactly as code 2 does but forwards it to
                // registerCallback.
                this.registerCallback((Callback) _arg0);
                reply.writeNoException();
                return true;
            }
        }
        // Any other code goes to Binder's default handling, and its result is returned.
        return super.onTransact(code, data, reply, flags);
    }
    @Override
    public final android.os.IBinder asBinder() {
        return this;
    }
}
