package cc.axyz.obrolio.view

/**
 * The eye animator of [EmojiView] is the class in SecurityState.kt.
 */
typealias EmojiAnimator = SecurityState
