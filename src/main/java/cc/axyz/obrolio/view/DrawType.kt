package cc.axyz.obrolio.view

/**
 * The kinds of shape [EmojiView] paints when its queue is drained.
 */
enum class DrawType {
    clearScreen,
    fillRoundRect,
    fillTriangle
}
