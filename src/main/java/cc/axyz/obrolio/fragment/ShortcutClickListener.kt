/*
 * Adds a home-screen shortcut to MainActivity when a dialog button is clicked, using the typed
 * name, an optional icon URI shared through an ObjectRef, and a caller-supplied id. On API 26 and
 * later it asks ShortcutManager to pin the shortcut; on older versions it sends the launcher
 * install broadcast with a bitmap icon. Failures are logged and shown as a toast rather than
 * thrown.
 */
package cc.axyz.obrolio.fragment

import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import cc.obrolio.MainActivity
import cc.obrolio.R
import kotlin.jvm.internal.Ref

class ShortcutClickListener(
    private val settingsFragment: SettingsFragment,
    private val context: Context,
    private val randomId: String,
    private val nameEditText: EditText,
    private val iconUriRef: Ref.ObjectRef<Uri?>
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        // Both values are read at click time, so text typed or an image picked after the dialog
        // was built is used.
        val name = nameEditText.text.toString()
        val iconUri = iconUriRef.element

        fun createShortcut(name: String, iconUri: Uri?, randomId: String) {
            if (Build.VERSION.SDK_INT >= 26) {
                val shortcutManager = context.getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager
                // Not every launcher supports pinning; then the user only gets a toast.
                if (shortcutManager.isRequestPinShortcutSupported) {
                    try {
                        val intent = Intent(context, MainActivity::class.java)
                        intent.action = Intent.ACTION_MAIN
                        intent.addCategory(Intent.CATEGORY_LAUNCHER)
                        // NEW_TASK is needed because the shortcut starts the activity from outside
                        // the app; CLEAR_TOP reuses an existing MainActivity.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

                        // Without a chosen image the app logo is used.
                        val iconHandler = if (iconUri == null) {
                            Icon.createWithResource(context, R.drawable.ic_logo)
                        } else {
                            Icon.createWithContentUri(iconUri) ?: Icon.createWithResource(context, R.drawable.ic_logo)
                        }

                        // randomId becomes the shortcut id, so a repeated id refers to the same
                        // shortcut.
                        ShortcutInfo.Builder(context, randomId)
                            .setShortLabel(name)
                            .setIcon(iconHandler)
                            .setIntent(intent)
                            .build().let { shortcutInfo ->
                                val pinnedAction = context.packageName + ".SHORTCUT_PINNED"
                                // Request code 0 with FLAG_UPDATE_CURRENT makes every request
                                // reuse one PendingIntent; the launcher fires its SHORTCUT_PINNED
                                // broadcast once pinning succeeds.
                                val pendingIntent = PendingIntent.getBroadcast(
                                    context, 0, Intent(pinnedAction), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                                shortcutManager.requestPinShortcut(
                                    shortcutInfo, pendingIntent.intentSender)
                            }
                    } catch (e: Exception) {
                        Log.e("ShortcutCreator", "创建快捷方式失败: ${e.message}")
                        Toast.makeText(context, "创建快捷方式失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, "您的设备不支持创建快捷方式", Toast.LENGTH_SHORT).show()
                }
            } else {
                try {
                    val intent = Intent(context, MainActivity::class.java)
                    intent.action = Intent.ACTION_MAIN
                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

                    val shortcutIntent = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                    // Asks the launcher not to add a second shortcut with the same name.
                    shortcutIntent.putExtra("duplicate", false)
                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent)
                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name)

                    // Falls back to the app logo when the chosen image cannot be read
                    val iconBitmap: Bitmap? = try {
                        val decoded = if (iconUri != null) {
                            context.contentResolver.openInputStream(iconUri)?.use {
                                BitmapFactory.decodeStream(it)
                            }
                        } else {
                            null
                        }
                        // decodeStream returns null for unreadable image data, so a null result
                        // falls back to the logo as well.
                        decoded ?: BitmapFactory.decodeResource(context.resources, R.drawable.ic_logo)
                    } catch (e: Exception) {
                        BitmapFactory.decodeResource(context.resources, R.drawable.ic_logo)
                    }

                    // decodeResource can itself return null, for example for a vector drawable, so
                    // the icon is then sent as a resource reference.
                    if (iconBitmap != null) {
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap)
                    } else {
                        val iconResId = R.drawable.ic_logo
                        val iconResource = Intent.ShortcutIconResource.fromContext(context, iconResId)
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource)
                    }

                    context.sendBroadcast(shortcutIntent)
                } catch (e: Exception) {
                    Log.e("ShortcutCreator", "传统方式创建失败: ${e.message}")
                    Toast.makeText(context, "快捷方式创建失败", Toast.LENGTH_SHORT).show()
                }
            }
        }

        createShortcut(name, iconUri, randomId)
    }
}
