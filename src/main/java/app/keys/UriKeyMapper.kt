package app.keys

import android.content.ContentResolver
import android.net.Uri

import coil.request.n

class UriKeyMapper : Keyer<Uri> {
    override fun key(data: Uri, options: n): String? {
        // Android resource URIs can resolve differently in night mode, so their keys carry the
        // mode. Other URIs use the string alone.
        return if (data.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE) {
            // Include the night-mode bits of uiMode in the key.
            data.toString() + '-' + (options.a.resources.configuration.uiMode and 0x30)
        } else {
            data.toString()
        }
    }
}
