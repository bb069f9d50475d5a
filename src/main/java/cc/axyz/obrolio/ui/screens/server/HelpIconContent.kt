/*
 * Draws a help icon in the theme's primary colour; the title only goes into the content
 * description, which accessibility services read as "Help for" plus that title.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

class HelpIconContent(

    private val title: String,

) {

    @Composable

    operator fun invoke() {

        Icon(Icons.AutoMirrored.Filled.HelpOutline, "Help for $title", tint = MaterialTheme.colorScheme.primary)

    }

}
