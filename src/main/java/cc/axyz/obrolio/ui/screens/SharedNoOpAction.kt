/*
 * One empty action shared wherever a callback must do nothing.
 */
package cc.axyz.obrolio.ui.screens

val SharedNoOpAction: () -> Unit = {}
