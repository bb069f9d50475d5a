// A stand-in for uCrop's builder (com.yalantis.ucrop.UCrop): the uCrop that the app is written for
// (androidx, a content uri as output) is not served, and the served 2.2.0 is built on the old
// support library. It has only the members the app calls, written from those callers; the intent it
// builds starts the stand-in UCropActivity.
package com.yalantis.ucrop

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class UCrop private constructor(source: Uri, destination: Uri) {
    private val extras = Bundle().apply {
        putParcelable(UCropActivity.EXTRA_SOURCE, source)
        putParcelable(UCropActivity.EXTRA_OUTPUT, destination)
    }

    /** The crop's width to height, x:y. */
    fun withAspectRatio(x: Float, y: Float) = apply {
        extras.putFloat(UCropActivity.EXTRA_RATIO_X, x)
        extras.putFloat(UCropActivity.EXTRA_RATIO_Y, y)
    }

    /** A larger crop is scaled down to fit these bounds. */
    fun withMaxResultSize(width: Int, height: Int) = apply {
        extras.putInt(UCropActivity.EXTRA_MAX_WIDTH, width)
        extras.putInt(UCropActivity.EXTRA_MAX_HEIGHT, height)
    }

    /** The stand-in's screen has no option to set. */
    fun withOptions(options: Options) = this

    fun getIntent(context: Context): Intent = Intent(context, UCropActivity::class.java).putExtras(extras)

    class Options {
        /** The stand-in's screen draws no grid. */
        fun setShowCropGrid(show: Boolean) {}
    }

    companion object {
        fun of(source: Uri, destination: Uri) = UCrop(source, destination)
    }
}
