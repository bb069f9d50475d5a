/*
 * Hosts an OpenGL ES 2 surface drawn by Live2DSurfaceRenderer and ties the shared GestureRecorder
 * to the activity's start and stop. Touches are handed to the GL thread with queueEvent, so they
 * are handled on the thread that renders. The GL surface is paused and resumed together with the
 * activity. System bars are hidden on create, and the visibility flags are applied again on each
 * resume.
 */
package cc.axyz.obrolio.live2d.demo;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowInsets;

import live2d.DownloadResourcesLambda;
import live2d.EmojiRecorder;
import live2d.GestureRecorder;
import live2d.Live2DSurfaceRenderer;

public class MainActivity extends Activity {

    public GLSurfaceView glSurfaceView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        glSurfaceView = new GLSurfaceView(this);

        glSurfaceView.setEGLContextClientVersion(2);

        // Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no
        // stencil buffer.
        glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        glSurfaceView.getHolder().setFormat(-3);

        // Places this surface above the window it belongs to.
        glSurfaceView.setZOrderOnTop(true);

        Live2DSurfaceRenderer live2DSurfaceRenderer = new Live2DSurfaceRenderer();

        // The EGL settings above must come before setRenderer, since GLSurfaceView accepts them
        // only before a renderer is set.
        glSurfaceView.setRenderer(live2DSurfaceRenderer);

        glSurfaceView.setRenderMode(1);

        setContentView(glSurfaceView);

        // Below API 30 the older visibility flags are used and the method returns early, because
        // getInsetsController exists only from API 30.
        if (Build.VERSION.SDK_INT < 30) {
            getWindow().getDecorView().setSystemUiVisibility(5894);
            return;
        }

        android.view.WindowInsetsController insetsController = getWindow().getInsetsController();

        insetsController.hide(WindowInsets.Type.navigationBars() | WindowInsets.Type.statusBars());
        androidx.media3.exoplayer.source.chunk.a_2.y(insetsController);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        GestureRecorder gestureRecorder = GestureRecorder.getInstance();

        gestureRecorder.getClass();
        if (GestureRecorder.instance != null) {
            GestureRecorder.instance = null;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // GLSurfaceView needs the activity's pause and resume forwarded so that its rendering
        // thread stops and restarts with the activity.
        this.glSurfaceView.onPause();
        GestureRecorder gestureRecorder = GestureRecorder.getInstance();
        EmojiRecorder emojiRecorder = EmojiRecorder.getInstance();

        gestureRecorder.getClass();

        emojiRecorder.getClass();
    }

    @Override
    public final void onResume() {
        super.onResume();

        this.glSurfaceView.onResume();

        // This runs on every API level, so on API 30 and above these flags follow the
        // insets-controller path taken in onCreate.
        getWindow().getDecorView().setSystemUiVisibility(5894);
    }

    @Override
    public final void onStart() {
        super.onStart();

        GestureRecorder gestureRecorder = GestureRecorder.getInstance();

        // Attaching here and detaching in onStop keeps the recorder attached only while the
        // activity is started.
        gestureRecorder.attach(this);
    }

    @Override
    public final void onStop() {
        super.onStop();

        GestureRecorder gestureRecorder = GestureRecorder.getInstance();

        gestureRecorder.detach();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // The coordinates are read on the UI thread and passed as plain floats, together with the
        // event, to the runnable queued on the GL thread.
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        GLSurfaceView gLSurfaceView = this.glSurfaceView;

        gLSurfaceView.queueEvent(new DownloadResourcesLambda(motionEvent, x, y));

        // The touch still goes to the superclass, whose result is returned.
        return super.onTouchEvent(motionEvent);
    }
}
