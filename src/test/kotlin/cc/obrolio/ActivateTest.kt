/*
 * Robolectric test of the activation activity: it checks that the device UUID from DeviceConfig
 * appears as text, as a QR image, on the clipboard and in a saved JPEG, then steps through the nav
 * host's two pages. idle() runs the work queued on the paused main looper before each check.
 * decode() reads a QR code back from a Bitmap with ZXing, so the image and the saved file are
 * compared by their content rather than their pixels.
 */
package cc.obrolio

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.findNavController
import cc.axyz.obrolio.activity.ActivateActivity
import cc.axyz.obrolio.security.DeviceConfig
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection

/**
 * The activation screen: its nav host starts on the page of the device UUID.
 */
@RunWith(RobolectricTestRunner::class)
class ActivateTest {
    /**
     * Runs every task queued on the paused main looper, so posted UI work such as fragment
     * transactions and navigation has finished before the next assertion reads the views.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Copies the bitmap's ARGB pixels row by row (stride = width) into one array; a 200×200 bitmap
     * gives 40000 ints.
     */
    private fun decode(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // ZXing turns the pixels into luminance, binarizes them and decodes the QR text; if no
        // code is found, decode throws and the test fails.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    /**
     * The checks run in one pass, one per place the UUID reaches: label, QR image, clipboard,
     * saved file.
     */
    @Test
    fun showsCopiesAndSavesTheUuidAndTurnsToTheNextPage() {
        val app = RuntimeEnvironment.getApplication()
        // setup() drives create, start and resume, so the first fragment's views exist; idle()
        // then runs whatever they posted.
        val a = Robolectric.buildActivity(ActivateActivity::class.java).setup().get()
        idle()
        assertEquals(DeviceConfig.deviceUuid, a.findViewById<TextView>(R.id.textview_first).text.toString())
        // The drawable is cast to BitmapDrawable, so any other drawable type fails the test with a
        // cast error.
        assertEquals(DeviceConfig.deviceUuid, decode((a.findViewById<ImageView>(R.id.image_qrcode).drawable as BitmapDrawable).bitmap))

        a.findViewById<View>(R.id.button_copy).performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // primaryClip!! fails the test if the copy button left the clipboard empty; only the first
        // clip item is checked.
        assertEquals(DeviceConfig.deviceUuid, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // The saved JPEG is handed to the media scanner, which adds it to the gallery.
        a.findViewById<View>(R.id.button_save).performClick()
        // single() needs exactly one scanned path, so a save that scanned no file or two files
        // fails here.
        val saved = ShadowMediaScannerConnection.getSavedPaths().single()
        assertEquals(DeviceConfig.deviceUuid, decode(BitmapFactory.decodeFile(saved)))

        // The controller is taken before the clicks, so currentDestination reflects each later
        // transition.
        val nav = a.findNavController(R.id.nav_host_fragment_content_activate)
        a.findViewById<View>(R.id.button_first).performClick()
        // Without idle() the navigation transaction is not yet committed and currentDestination
        // would still be the old page.
        idle()
        assertEquals(R.id.SecondFragment, nav.currentDestination!!.id)
        a.findViewById<View>(R.id.button_second).performClick()
        idle()
        assertEquals(R.id.FirstFragment, nav.currentDestination!!.id)
    }
}
