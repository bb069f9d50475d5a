/*
 * Handles a dialog button click with one fixed behaviour chosen by the buttonAction code given at
 * construction. Codes 0 and 1 terminate the process; 3, 5 and any unlisted code, such as 9,
 * dismiss the dialog; 2 and 4 do nothing.
 */
package cc.obrolio;

import android.content.DialogInterface;

import java.lang.ref.WeakReference;

/**
 * 对话框按钮点击事件的监听器，按 buttonAction 决定执行的操作。
 */
public final class ExitDialogListener implements DialogInterface.OnClickListener {
    public final int buttonAction;

    public ExitDialogListener(int buttonAction) {
        this.buttonAction = buttonAction;
    }

    private void ignoreClick(DialogInterface dialog, int which) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (buttonAction) {
            case 0: {
                WeakReference reference = MainActivity.activityRef;
                // System.exit does not return normally. The throw after it runs only if exit
                // returns, and it keeps the case from falling into the next one.
                System.exit(0);
                throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
            }
            case 1: {
                WeakReference reference = MainActivity.activityRef;
                System.exit(0);
                throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
            }
            case 2: {
                WeakReference reference = MainActivity.activityRef;
                return;
            }
            case 3:
                dialog.dismiss();
                return;
            case 4:
                break;
            case 5:
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
                return;
        }
    }
}
