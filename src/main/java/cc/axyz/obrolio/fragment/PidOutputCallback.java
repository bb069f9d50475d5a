/*
 * Reads a process's output and, the first time stdout arrives while the settings fragment has no
 * pid, parses it as JSON to record the pid and then schedules work on the UI thread.
 */
package cc.axyz.obrolio.fragment;

import android.app.Activity;

import cc.axyz.obrolio.utils.Utils;

import org.json.JSONObject;

public final class PidOutputCallback implements Utils.OutputCallback {
    public final SettingsFragment fragment;

    public PidOutputCallback(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onStdout(String stdout) {
        SettingsFragment fragment = this.fragment;

        // A pid of 0 means it has not been read yet; setting it to -1 before parsing means later
        // output is skipped even when this parse throws.
        if (fragment.pid == 0 && stdout != null) {
            fragment.pid = -1;

            try {
                JSONObject json = new JSONObject(stdout);

                // A JSON object without a pid key, e.g. {"ok":true}, leaves pid at -1.
                fragment.pid = json.optInt("pid", -1);
                Activity activity = fragment.getActivity();

                // The UI-thread work is scheduled only while the fragment has an activity.
                if (activity != null) {
                    activity.runOnUiThread(new androidx.camera.core.impl.d_2(fragment, 15));
                }

            } catch (Exception e) {
                e.getMessage();
            }
        }

        stdout = fragment.title;
    }

    @Override
    public final void onStderr(String stderr) {
        SettingsFragment fragment = this.fragment;

        stderr = fragment.title;
    }
}
