// A stand-in for uCrop's crop screen (com.yalantis.ucrop.UCropActivity), started by the intent of the
// stand-in UCrop. It shows the picked picture and one button that confirms: the largest centred region
// of the asked ratio, scaled down to the maximum size when larger, is written as JPEG to the output uri
// through the content resolver, and the screen finishes with RESULT_OK. Back finishes with
// RESULT_CANCELED (an activity's default result). Written from the app's callers, not from uCrop.
package com.yalantis.ucrop

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.math.min
import kotlin.math.roundToInt

class UCropActivity : Activity() {
    private lateinit var picture: Bitmap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = intent.getParcelableExtra<Uri>(EXTRA_SOURCE)!!
        // A picture that can't be read ends the screen with RESULT_CANCELED.
        picture = contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) } ?: return finish()
        val image = ImageView(this).apply {
            setImageBitmap(picture)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val confirm = Button(this).apply {
            text = "确定"
            setOnClickListener { crop() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(confirm, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        })
    }

    private fun crop() {
        val x = intent.getFloatExtra(EXTRA_RATIO_X, 1f)
        val y = intent.getFloatExtra(EXTRA_RATIO_Y, 1f)
        var width = picture.width
        var height = (width * y / x).roundToInt()
        if (height > picture.height) {
            height = picture.height
            width = (height * x / y).roundToInt()
        }
        var result = Bitmap.createBitmap(picture, (picture.width - width) / 2, (picture.height - height) / 2, width, height)
        val maxWidth = intent.getIntExtra(EXTRA_MAX_WIDTH, width)
        val maxHeight = intent.getIntExtra(EXTRA_MAX_HEIGHT, height)
        if (width > maxWidth || height > maxHeight) {
            val scale = min(maxWidth.toFloat() / width, maxHeight.toFloat() / height)
            result = Bitmap.createScaledBitmap(result, (width * scale).roundToInt(), (height * scale).roundToInt(), true)
        }
        val output = intent.getParcelableExtra<Uri>(EXTRA_OUTPUT)!!
        contentResolver.openOutputStream(output)!!.use { result.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        internal const val EXTRA_SOURCE = "source"
        internal const val EXTRA_OUTPUT = "output"
        internal const val EXTRA_RATIO_X = "ratio_x"
        internal const val EXTRA_RATIO_Y = "ratio_y"
        internal const val EXTRA_MAX_WIDTH = "max_width"
        internal const val EXTRA_MAX_HEIGHT = "max_height"
    }
}
