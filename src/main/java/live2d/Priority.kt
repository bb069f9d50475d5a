package live2d

/**
 * Motion priorities: a motion starts only when its priority is at least the running one's.
 */
enum class Priority(val priority: Int) {
    NONE(0),
    IDLE(1),
    NORMAL(2),
    FORCE(3)
}
