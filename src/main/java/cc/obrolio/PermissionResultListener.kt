package cc.obrolio

import android.graphics.drawable.Drawable

/**
 * Told how loading a picture went: started, loaded or failed.
 */
interface PermissionResultListener {
    fun onStart(drawable: Drawable)

    fun onSuccess(drawable: Drawable)

    fun onError(drawable: Drawable)
}
