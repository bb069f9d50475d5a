/*
 * Factory that ignores its Context and always returns the one PreviewView it was given.
 */
package cc.axyz.obrolio.service

import android.content.Context
import androidx.camera.view.PreviewView

class PreviewViewFactory(private val previewView: PreviewView) : (Context) -> PreviewView {
  override fun invoke(it: Context) = previewView
}
