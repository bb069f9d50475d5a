package sound

/**
 * The settings screen's name for the sound player.
 */
typealias SoundPlayer = SoundEffectPlayer

/**
 * Loads the given raw sounds in order; playSound(i) plays the i-th.
 */
fun SoundEffectPlayer.setSoundIds(vararg resIds: Int) {
    for (id in resIds) load(id)
}
