/*
 * Implements the composable function type, so a CategoryItem call with a fixed title and onClick
 * can be passed wherever a composable lambda is expected.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.Composable
import cc.axyz.obrolio.ui.screens.server.ServerScreens.CategoryItem

/**
 * Reruns CategoryItem with the captured title and onClick.
 */
class TitledButtonRecompose(
    private val title: String,
    private val onClick: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        CategoryItem(
            title = title,
            onClick = onClick
        )
    }
}
