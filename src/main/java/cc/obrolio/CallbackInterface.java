package cc.obrolio;

import android.os.IInterface;

/**
 * IPC 调用结束回调接口 (用于多进程通信)。
 */
public interface CallbackInterface extends IInterface {
}
