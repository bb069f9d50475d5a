/*
 * Holds a no-argument callback that does nothing when called.
 */
package cc.axyz.obrolio.ui.screens

/**
 * File-private, so the same name elsewhere does not clash.
 */
private val noOpAction: () -> Unit = { }
