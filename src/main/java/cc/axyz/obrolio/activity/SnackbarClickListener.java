/*
 * Handles a view click by showing a long-duration Snackbar whose "Action" button has no handler,
 * anchored above a fixed view resource id.
 */
package cc.axyz.obrolio.activity;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * 点击时显示一个占位的 Snackbar 提示。
 */
public final class SnackbarClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        int state = ActivateActivity.state;
        //noinspection DataFlowIssue
        Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG).setAction("Action", null).setAnchorView(2131362069).show();
    }
}
