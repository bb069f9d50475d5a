/*
 * Marks the owning SoundEffectPlayer as loaded on any load completion, whatever the sample id or
 * status.
 */
package cc.axyz.obrolio.tools

import android.media.SoundPool
import sound.SoundEffectPlayer

class SoundLoadListener(private val owner: SoundEffectPlayer) : SoundPool.OnLoadCompleteListener {
    override fun onLoadComplete(
        soundPool: SoundPool,
        sampleId: Int,
        status: Int,
    ) {
        owner.loaded = true
    }
}
