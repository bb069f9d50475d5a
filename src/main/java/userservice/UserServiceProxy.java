package userservice;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 用户服务接口的客户端代理对象。
 * <p>
 * 持有一个指向 Shizuku 进程中服务端 Binder 对象的引用。
 */
public final class UserServiceProxy implements IUserService {
    /**
     * 远程服务端 Binder 对象的引用。
     */
    public IBinder remote;

    @Override
    public String runCmd(String[] cmd) throws RemoteException {
        var _data = Parcel.obtain();
        var _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("cc.axyz.obrolio.shizuku.IUserService");
            _data.writeStringArray(cmd);
            // runCmd is the interface's only method, so it has the first transaction code.
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
            _reply.readException();
            return _reply.readString();
        }
        finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
