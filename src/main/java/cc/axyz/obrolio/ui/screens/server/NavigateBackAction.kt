/*
 * Builds a click handler that pops the navigation back stack.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.navigation.NavController

fun NavigateBackAction(navController: NavController): () -> Unit {
    return { navController.popBackStack() }
}
