/*
 * Wraps a UserAvatar call with the captured item and modifier so it can be passed as a no-argument
 * composable.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class UserAvatarRecompose(private val item: MarketItem, private val modifier: Modifier) : @Composable
  () -> Unit {
  @Composable
  override fun invoke() {
    UserAvatar(item, modifier)
  }
}
