/*
 * Marshals the three TermuxApi calls into Binder transactions on the remote object. Code 1 carries
 * a request string and returns the reply string, code 3 registers a callback and code 2
 * unregisters it, matching what ApiStub.onTransact reads. Every call writes the interface
 * descriptor first, waits for the reply, rethrows any exception the remote side recorded, and
 * recycles both parcels in finally.
 */
package cc.obrolio;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import cc.axyz.obrolio.tools.Callback;

/**
 * Native API 接口的客户端代理对象。
 * <p>
 * 持有一个指向远程服务端对应 Binder 对象的引用。
 */
public final class ApiProxy implements TermuxApi {
    /**
     * 远程服务端 Binder 对象的引用。
     */
    public IBinder remote;
    /**
     * 与服务器交互，向服务器发送请求。
     *
     * @param string 请求的字符串
     * @return 请求的字符串结果
     */
    @Override
    public String request(String string) throws RemoteException {
        var _data = Parcel.obtain();
        var _reply = Parcel.obtain();
        try {
            // The descriptor must match the one the stub enforces, or the remote side rejects the
            // transaction.
            _data.writeInterfaceToken("cc.axyz.obrolio.ITermuxApiInterface");
            _data.writeString(string);
            // Flags of 0 make this a two-way call that blocks until the reply parcel is filled.
            remote.transact(1, _data, _reply, 0);
            // readException rethrows any exception the remote side wrote, before the result string
            // is read.
            _reply.readException();
            return _reply.readString();
        }
        finally {
            _reply.recycle();
            _data.recycle();
        }
    }
    /**
     * 注册 IPC 调用结束回调接口
     *
     * @param callback 注册的回调接口
     */
    @Override
    public void registerCallback(Callback callback) {
        try {
            var _data = Parcel.obtain();
            var _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken("cc.axyz.obrolio.ITermuxApiInterface");
                _data.writeStrongInterface(callback);
                remote.transact(3, _data, _reply, 0);
                _reply.readException();
            }
            finally {
                _reply.recycle();
                _data.recycle();
            }
        } catch (Throwable thrown) {
            // The registration methods declare no checked exceptions, so a RemoteException from
            // transact is rethrown unchecked through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }
    @Override
    public IBinder asBinder() {
        return remote;
    }
    /**
     * 注销 IPC 调用结束回调接口
     *
     * @param callback 注销的回调接口
     */
    @Override
    public void unregisterCallback(Callback callback) {
        try {
            var _data = Parcel.obtain();
            var _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken("cc.axyz.obrolio.ITermuxApiInterface");
                _data.writeStrongInterface(callback);
                remote.transact(2, _data, _reply, 0);
                _reply.readException();
            }
            finally {
                _reply.recycle();
                _data.recycle();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * 不声明受检异常地重新抛出原异常（如 RemoteException）。
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked at runtime, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
