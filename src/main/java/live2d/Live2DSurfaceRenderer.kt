/*
 * Forwards each GLSurfaceView callback on the GL thread to the shared GestureRecorder, creating it
 * on first use, so GL setup, viewport size and the per-frame reload all run there.
 */
package live2d

import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Hands the GL thread's calls to [GestureRecorder].
 */
class Live2DSurfaceRenderer : GLSurfaceView.Renderer {
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GestureRecorder.getInstance().onSurfaceCreated()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GestureRecorder.getInstance().onSurfaceChanged(width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        GestureRecorder.getInstance().run()
    }
}
