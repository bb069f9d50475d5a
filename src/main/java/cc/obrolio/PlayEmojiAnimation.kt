/*
 * Plays the emoji on the emoji view's animator, and on EmojiRecorder's model 0 when live2dView is
 * set.
 */
package cc.obrolio

import live2d.EmojiRecorder

class PlayEmojiAnimation(private val activity: MainActivity, private val emoji: String) {
    suspend fun run() {
        if (activity.live2dView != null) {
            EmojiRecorder.getInstance().getModel(0).showEmoji(emoji)
        }
        activity.emojiView.animator.playEmotion(emoji)
    }
}
