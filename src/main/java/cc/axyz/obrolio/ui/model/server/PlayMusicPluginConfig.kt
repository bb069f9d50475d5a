/*
 * Immutable Gson model that maps musicDir, musicExt and refreshTime to snake_case keys. Its
 * refreshTime is an Int, while PlayMusicConfig holds it as a String.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PlayMusicPluginConfig(
    @SerializedName("music_dir")
    val musicDir: String = "./music",
    @SerializedName("music_ext")
    val musicExt: List<String> = listOf(".mp3", ".wav", ".p3"),
    @SerializedName("refresh_time")
    val refreshTime: Int = 300,
)
