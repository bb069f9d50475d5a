/*
 * Supplies the content for a Coil SubcomposeAsyncImage's error state. It draws the item's initial
 * on its circle color in place of the failed image. The state argument is not used.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import coil.compose.SubcomposeAsyncImageScope
import coil.compose.AsyncImagePainter.State.Error as i

class UserAvatarFallbackSlot(private val item: MarketItem) :
  @Composable
  (SubcomposeAsyncImageScope, i) -> Unit {
  @Composable
  override fun invoke(p1: SubcomposeAsyncImageScope, p2: i) {
    // matchParentSize is only available inside the image's scope, hence with(p1), so the
    // placeholder fills the image bounds.
    InitialCircularAvatar(item.initial, item.circleColor, with(p1) { Modifier.matchParentSize() }.background(item.circleColor))
  }
}
