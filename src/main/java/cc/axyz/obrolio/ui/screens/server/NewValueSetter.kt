/*
 * Turns the new-value state into a callback that overwrites its value.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.MutableState

fun NewValueSetter(newValue: MutableState<String>): (String) -> Unit = { newValue.value = it }
