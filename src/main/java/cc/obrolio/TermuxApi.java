package cc.obrolio;

import android.os.IInterface;
import android.os.RemoteException;

import cc.axyz.obrolio.tools.Callback;

/**
 * Native API 接口。
 * 该接口允许第三方应用通过 AIDL（Android 接口定义语言）进行跨进程通信。
 * 提供注册回调、解注册回调、文本请求的方法。
 */
public interface TermuxApi extends IInterface {
    /**
     * 与服务器交互，向服务器发送请求。
     *
     * @param string 请求的字符串
     * @return 请求的字符串结果
     */
    public String request(String string) throws RemoteException;
    /**
     * 注册 IPC 调用结束回调接口
     *
     * @param callback 注册的回调接口
     */
    public void registerCallback(Callback callback);
    /**
     * 注销 IPC 调用结束回调接口
     *
     * @param callback 注销的回调接口
     */
    public void unregisterCallback(Callback callback);
}
