/*
 * Forwards its six captured values unchanged and in order to agentAvatarAndNameInput, so a caller
 * can hold that call as an object and run it later inside a composition.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import java.io.File

class NameInputDialogLambda(
    private val `$name`: String,
    private val `$maxLength`: Int,
    private val `$isCreate`: Boolean,
    private val `$avatarFile`: File?,
    private val `$onNameChange`: Function1<String, Unit>,
    private val `$avatarPicker`: Function0<Unit>,
) {
  @Composable
  operator fun invoke() {
    agentAvatarAndNameInput(`$name`, `$maxLength`, `$isCreate`, `$avatarFile`, `$onNameChange`,
        `$avatarPicker`)
  }
}
