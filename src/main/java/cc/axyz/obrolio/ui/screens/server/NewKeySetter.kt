/*
 * Turns the new-key state into a callback that overwrites its value.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.MutableState

fun NewKeySetter(newKey: MutableState<String>): (String) -> Unit = { newKey.value = it }
