package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.Composer

/**
 * Reruns CategoryItem with the captured title and onClick. The composer and changed arguments are
 * ignored.
 */
class TitledButtonRecompose(
    private val title: String,
    private val onClick: () -> Unit
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        CategoryItem(
            title = title,
            onClick = onClick
        )
    }
}
