package cc.obrolio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.preference.PreferenceManager
import cc.axyz.obrolio.security.DeviceConfig
import com.yalantis.ucrop.UCropActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The settings a test starts from: [strings] (the addresses pointed at the stand-in server, and
 * others), the agreement accepted, and the device counted as registered.
 */
fun startSettings(vararg strings: Pair<String, String>) {
    val app = RuntimeEnvironment.getApplication()
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .apply { strings.forEach { (key, value) -> putString(key, value) } }
        .putBoolean("agreement_show", false).commit()
    DeviceConfig.loadSettings(app)
    MainActivity.deviceRegistered = true
}

/**
 * Runs the main looper until [cond] holds, failing with [message] after [seconds]. Each round
 * lets the looper's clock run [stepMs] ms (0: only what is due runs), then gives the app's other
 * threads [pauseMs] ms; with [settle] the looper runs once more at the end.
 */
fun waitOnMain(
    seconds: Int, stepMs: Long = 0, pauseMs: Long = 30, settle: Boolean = false,
    message: () -> String = { "timed out" }, cond: () -> Boolean,
) {
    val looper = shadowOf(Looper.getMainLooper())
    fun run() = if (stepMs > 0) looper.idleFor(Duration.ofMillis(stepMs)) else looper.idle()
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!cond()) {
        run()
        assertTrue(message(), System.currentTimeMillis() < end)
        Thread.sleep(pauseMs)
    }
    if (settle) run()
}

/** Alpine's `ash` is not here: the root file system gets a `bin/ash` that runs `sh`. */
fun installAsh(rootfs: File) {
    File(rootfs, "bin/ash").apply { parentFile!!.mkdirs(); writeText("#!/bin/sh\nexec sh \"\$@\"\n"); setExecutable(true) }
}

/**
 * Hands [picture] to the picker that [activity] launched (no gallery app here, so the content
 * picker), confirms the crop screen that the app then launched, and hands its result back as the
 * system would.
 */
fun pickAndCrop(activity: Activity, picture: Bitmap) {
    val shadow = shadowOf(activity)
    val pick = shadow.nextStartedActivityForResult.intent
    assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
    val file = File(activity.cacheDir, "picked.png").apply { outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    shadow.receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    val crop = shadow.nextStartedActivityForResult.intent
    val screen = Robolectric.buildActivity(UCropActivity::class.java, crop).setup().get()
    ArrayList<View>().apply { screen.window.decorView.findViewsWithText(this, "确定", View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
    shadow.receiveResult(crop, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
}
