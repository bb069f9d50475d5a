package cc.axyz.obrolio.fragment

import android.view.View
import cc.axyz.obrolio.activity.SettingsActivity
import com.google.android.material.imageview.ShapeableImageView
import kotlin.jvm.internal.Ref

// **匿名内部类将捕获的变量在构造函数中传递**
class AvatarClickListener(
    val fragment: SettingsFragment,
    val randomId: String,
    val avatarRef: Ref.ObjectRef<android.net.Uri?>,
    val avatarView: ShapeableImageView
) : View.OnClickListener { override fun onClick(v: View?) { if (fragment.activity != null) (fragment.activity as SettingsActivity).onChooseAvatar(randomId, ImagePickedCallback(avatarRef, avatarView)) } }
