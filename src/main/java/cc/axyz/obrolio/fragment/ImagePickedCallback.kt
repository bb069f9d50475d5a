/*
 * Handles a picked image by storing its Uri in a shared Ref, so the caller can read it later, and
 * showing it in the image view.
 */
package cc.axyz.obrolio.fragment

import android.net.Uri
import com.google.android.material.imageview.ShapeableImageView
import kotlin.jvm.internal.Ref

class ImagePickedCallback(
    private val uri: Ref.ObjectRef<Uri?>,
    private val imageView: ShapeableImageView
) : Function2<String, Uri, Unit> {

    override fun invoke(str: String, uriPick: Uri) {
        uri.element = uriPick
        imageView.setImageURI(uriPick)
    }
}
