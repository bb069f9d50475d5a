/*
 * Applies a chosen Live2D model. It saves the model's directory in DeviceConfig, then either
 * resumes the fragment's existing GLSurfaceView or builds a new one, adds it to the container and
 * starts GestureRecorder.
 */
package cc.axyz.obrolio.fragment

import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import android.widget.FrameLayout
import android.widget.Toast
import cc.obrolio.TouchForwarder
import cc.axyz.obrolio.adapter.model.Live2DModel
import cc.axyz.obrolio.security.DeviceConfig
import live2d.GestureRecorder
import live2d.Live2DSurfaceRenderer

class DetailsCallback(private val fragment: Live2DListFragment) : (Live2DModel) -> Unit {
    override fun invoke(model: Live2DModel) {
        // 保存Live2D模型选择到DeviceConfig
        DeviceConfig.setLive2DModel(fragment.requireContext(), model.dir)

        // An existing view is reused, so only the recorder restarts and the view resumes.
        if (fragment.live2dLauncher != null) {
            // 停止并重新启动视线跟随
            GestureRecorder.getInstance().stop()
            GestureRecorder.getInstance().start(fragment.context)
            fragment.live2dLauncher?.onResume()
        } else {
            try {
                val view = GLSurfaceView(fragment.requireContext())
                // The client version and config chooser must be set before setRenderer. 8-bit RGBA
                // with alpha, a 16-bit depth buffer and no stencil, plus the translucent format
                // and on-top Z order, let the model draw over a transparent background.
                view.setEGLContextClientVersion(2)
                view.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
                view.getHolder().setFormat(PixelFormat.TRANSLUCENT)
                view.setZOrderOnTop(true)
                view.setRenderer(Live2DSurfaceRenderer())
                view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY)
                // The view is stored before the steps below, so if one of them throws, the next
                // call takes the resume branch with this view.
                fragment.live2dLauncher = view

                // 将 GLSurfaceView 添加到容器中
                view.setOnTouchListener(TouchForwarder(1))
                (fragment.binding!!.l2dContainer as FrameLayout).addView(fragment.live2dLauncher)

                // 启动视线跟随
                GestureRecorder.getInstance().start(fragment.context)
            } catch (e: Exception) {
                Toast.makeText(fragment.requireContext(), "Live2D 初始化失败", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }
}
