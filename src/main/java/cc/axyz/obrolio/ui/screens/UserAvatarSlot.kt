/*
 * Supplies the content for a Coil SubcomposeAsyncImage's loading state, using the same
 * initial-on-color placeholder as UserAvatarFallbackSlot. Loading and failed avatars therefore
 * look the same.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import coil.compose.SubcomposeAsyncImageScope
import coil.compose.AsyncImagePainter.State.Loading as j_2

class UserAvatarSlot(private val item: MarketItem) :
  @Composable
  (SubcomposeAsyncImageScope, j_2) -> Unit {
  @Composable
  override fun invoke(p1: SubcomposeAsyncImageScope, p2: j_2) {
    InitialCircularAvatar(item.initial, item.circleColor, with(p1) { Modifier.matchParentSize() }.background(item.circleColor))
  }
}
