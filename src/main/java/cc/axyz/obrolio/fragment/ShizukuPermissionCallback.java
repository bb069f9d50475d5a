/*
 * Handles a Shizuku permission result in one of two ways chosen by mode. Mode 0 resumes a
 * suspended coroutine with the grant as a Boolean, and any other mode shows a short toast on
 * MainActivity. The target must be a CancellableContinuationImpl or a MainActivity to match the
 * mode, or the cast fails.
 */
package cc.axyz.obrolio.fragment;

import android.widget.Toast;

import cc.axyz.obrolio.shizuku.MainActivity;

import kotlin.Result;

import kotlinx.coroutines.CancellableContinuationImpl;

public final class ShizukuPermissionCallback {
    public final int mode;

    public final Object target;

    public ShizukuPermissionCallback(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    public final void onPermissionResult(int result) {
        switch (mode) {
            case 0:
                // Resume the waiting permission request with whether it was granted
                final boolean granted = (result == 0);
                CancellableContinuationImpl cont = (CancellableContinuationImpl) target;
                Object resumeResult = Boolean.valueOf(granted);
                cont.resumeWith(resumeResult);
                break;
            default:
                MainActivity activity = (MainActivity) target;
                // A result of 0 shows the first message; any other value, such as -1, shows the
                // second.
                if (result == 0) {
                    Toast.makeText(activity, "Shizuku授权成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "Shizuku授权失败", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
