/*
 * Brings up the companion API. It does nothing while a connection is in progress, and asks for the
 * Termux service to start when already bound. Otherwise it opens the companion app's activity and
 * hands the result to EditTextConfigurator.
 */
package cc.axyz.obrolio.tools

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import cc.obrolio.MainActivity
import cc.axyz.obrolio.fragment.EditTextConfigurator
import cc.axyz.obrolio.rpc.model.Message
import com.google.common.util.concurrent.w_2

class TermuxApiLauncher(context: MainActivity) {
    /**
     * Activity Result registration must happen before the activity reaches STARTED, so this class
     * has to be constructed early in MainActivity's lifecycle.
     */
    val launcher: ActivityResultLauncher<Intent> =
        context.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            EditTextConfigurator(2)::onActivityResult,
        )

    fun launchTermuxApi() {
        if (w_2.companionApi().connecting) return
        if (w_2.companionApi().bound) {
            Message.startTermuxService()
            return
        }
        // If no activity matches the explicit component, ActivityNotFoundException is only logged
        // and nothing else happens.
        try {
            val intent = Intent()
            intent.component =
                ComponentName("cc.axyz.obrolio.api", "com.termux.api.activities.MainActivity")
            launcher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e("TermuxApi", "Error starting activity", e)
        }
    }
}
