package userservice;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Shizuku 用户服务接口（描述符 cc.axyz.obrolio.shizuku.IUserService）。
 * 服务端运行在 Shizuku 进程中，以更高权限执行命令。
 */
public interface IUserService extends IInterface {
    /**
     * 执行命令。
     *
     * @param cmd 命令及其参数
     * @return 命令的输出结果
     */
    public String runCmd(String[] cmd) throws RemoteException;
}
