/*
 * Callback that takes a file name and a Uri, saves the file name under "app_background_picture" in
 * the default preferences, and mirrors it into `DeviceConfig.backgroundPicture`; the Uri is not
 * used.
 */
package cc.axyz.obrolio.fragment

import android.net.Uri

import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import cc.axyz.obrolio.security.DeviceConfig

class BackgroundPictureSaver(
    private val context: FragmentActivity
) : (String, Uri) -> Unit {
    override fun invoke(file: String, uri: Uri) {
        DeviceConfig
            .backgroundPicture =
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString("app_background_picture", file).apply()
                .let { file }
    }
}
