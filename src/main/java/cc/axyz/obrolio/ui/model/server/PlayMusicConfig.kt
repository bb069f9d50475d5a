/*
 * Holds the same defaults as PlayMusicPluginConfig, but its fields are mutable and carry no JSON
 * key annotations, and refreshTime is a String.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep

@Keep
data class PlayMusicConfig(
    var musicDir: String = "./music",
    var musicExt: MutableList<String> = mutableListOf(".mp3", ".wav", ".p3"),
    var refreshTime: String = "300",
)
