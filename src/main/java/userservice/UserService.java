/*
 * Runs shell commands for a binder client in the process Shizuku creates it in: onTransact
 * dispatches by transaction code, the first call transaction carries the command array for runCmd,
 * and the destroy code ends the process.
 */
package userservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 用户服务的服务端，由 Shizuku 在其高权限进程中创建；与 {@link UserServiceProxy} 使用同一描述符和事务码。
 */
public class UserService extends Binder implements IUserService {
    public static final String DESCRIPTOR = "cc.axyz.obrolio.shizuku.IUserService";

    /**
     * Shizuku 销毁用户服务时使用的事务码。
     */
    public static final int TRANSACTION_DESTROY = 16777114;

    /**
     * Registering the descriptor lets queryLocalInterface return this object to callers in the
     * same process.
     */
    public UserService() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public String runCmd(String[] cmd) throws RemoteException {
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            String out = readAll(process.getInputStream());
            String err = readAll(process.getErrorStream());
            process.waitFor();
            // Standard output wins; stderr is returned only when stdout is empty, so a failing
            // command still reports its message.
            return out.isEmpty() ? err : out;
        } catch (Exception e) {
            // Any failure, including interruption, comes back as the exception message instead of
            // a remote error.
            return e.getMessage();
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case IBinder.FIRST_CALL_TRANSACTION:
                // Rejects parcels written for another interface before the string array is read.
                data.enforceInterface(DESCRIPTOR);
                String result = runCmd(data.createStringArray());
                reply.writeNoException();
                reply.writeString(result);
                return true;
            case TRANSACTION_DESTROY:
                System.exit(0);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
