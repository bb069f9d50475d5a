package cc.axyz.obrolio.fragment

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import cc.obrolio.R
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.tools.MediaScanListener
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import qrcode.QrCodeEncoder

/**
 * Start screen of ActivateActivity: the device UUID as text and as a QR code, to be sent to the
 * official account for a server key; it copies the UUID and saves both QR codes to the gallery.
 */
class FirstFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_first, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.textview_first).text = DeviceConfig.deviceUuid
        view.findViewById<ImageView>(R.id.image_qrcode).setImageBitmap(createQrBitmap())
        view.findViewById<View>(R.id.button_copy).setOnClickListener(FirstFragmentClickListener(this, 3))
        view.findViewById<View>(R.id.button_save).setOnClickListener(FirstFragmentClickListener(this, 0))
        view.findViewById<View>(R.id.button_save_official).setOnClickListener(FirstFragmentClickListener(this, 1))
        view.findViewById<View>(R.id.button_first).setOnClickListener {
            Navigation.findNavController(it).navigate(R.id.action_FirstFragment_to_SecondFragment)
        }
    }

    fun createQrBitmap(): Bitmap {
        val encoder = QrCodeEncoder(DeviceConfig.deviceUuid)
        encoder.width = 600
        encoder.height = 600
        return encoder.bitmap()
    }

    /** The UUID's QR code into the gallery. */
    fun saveImageToGallery() = saveToPictures("obrolio_uuid.jpg", 1, ImageSaveLambda(this))

    /** The official account's QR code, a picture bundled with the app, into the gallery. */
    fun importRawArchive() = saveToPictures("obrolio_official.jpg", 0) { out ->
        val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.official_qrcode)!!
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable.draw(Canvas(bitmap))
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
    }

    // Writes the picture to the shared Pictures folder; the media scanner then adds it to the gallery
    // and the notifier tells how it went.
    private fun saveToPictures(name: String, mode: Int, write: (OutputStream) -> Unit) {
        val notifier = QrCodeSaveNotifier(this, mode)
        try {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            dir.mkdirs()
            val file = File(dir, name)
            FileOutputStream(file).use(write)
            MediaScannerConnection.scanFile(requireContext(), arrayOf(file.path), arrayOf("image/jpeg"), MediaScanListener(notifier, mode))
        } catch (e: Exception) {
            notifier.showSaveFailure(e.message ?: "")
        }
    }
}
