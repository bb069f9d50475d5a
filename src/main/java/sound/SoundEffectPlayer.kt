package sound

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import cc.axyz.obrolio.tools.SoundLoadListener

/**
 * Plays the short notification sounds (wake, hi, goodbye...). Sounds are numbered in load order.
 */
class SoundEffectPlayer(val context: Context) {
    var soundPool: SoundPool? = SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()
    val soundIds = ArrayList<Int>()
    var loaded = false

    init {
        soundPool?.setOnLoadCompleteListener(SoundLoadListener(this))
    }

    fun load(resId: Int) {
        val pool = soundPool ?: return
        soundIds.add(pool.load(context, resId, 1))
    }

    /**
     * Nothing is played before the pool reports a loaded sound, or for an unknown index.
     */
    fun playSound(index: Int) {
        val pool = soundPool ?: return
        if (!loaded) return
        val id = soundIds.getOrNull(index) ?: return
        pool.play(id, 1f, 1f, 1, 0, 1f)
    }
}
