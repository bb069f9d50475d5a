/*
 * Handles a chosen avatar string for either the user or the robot side: saves it to default shared
 * preferences, mirrors it in DeviceConfig, then passes it to the activity's adapter.
 */
package cc.obrolio

import android.net.Uri
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import cc.axyz.obrolio.security.DeviceConfig

class AvatarSelectedCallback(private val context: MainActivity, isUser: Boolean) :
    Function2<String, Uri, Unit> {

    private val isUser: Boolean = isUser

    override fun invoke(avatar: String, uri: Uri) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // isUser selects the avatar_user or avatar_robot key and the matching DeviceConfig field.
        if (isUser) {
            prefs.edit { putString("avatar_user", avatar) }
            DeviceConfig.avatarUser = avatar
        } else {
            prefs.edit { putString("avatar_robot", avatar) }
            DeviceConfig.avatarRobot = avatar
        }

        context.adapter.setAvatar(
            avatar,
            isUser
        )


    }
}
