package cc.axyz.obrolio.tools

/**
 * How a piece of chat text is made clickable: copy it, open it as a link, or open the login
 * tutorial.
 */
enum class SpanClickAction {
    COPY,
    WEB,
    LOGIN
}
