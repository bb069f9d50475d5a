/*
 * Lays out a voice card's contents as a centered column: a small circular avatar, the profile
 * name, then its description. The isSelected flag changes only the avatar backdrop and the
 * description color, while the name takes contentColor from the caller.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.axyz.obrolio.ui.model.VoiceProfile
import cc.obrolio.R
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
fun VoiceCardContent(isSelected: Boolean, profile: VoiceProfile, contentColor: Color) {
    // Fills the card and spreads the three children with SpaceEvenly, so the gaps grow with the
    // card's height inside the 12 dp padding.
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Small Avatar
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(if (isSelected) Color.White.copy(alpha = 0.3f) else Color.White),
            contentAlignment = Alignment.Center
        ) {
            // Coil loads avatarUrl asynchronously, showing the placeholder drawable until the
            // image arrives and then cross-fading it in. Crop fills the 32 dp circle, and the
            // parent's clip keeps it round.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(profile.avatarUrl)
                    .placeholder(R.drawable.placeholder_voice)
                    .crossfade(true)
                    .build(),
                contentDescription = profile.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        // Name and description are each cut to one line with an ellipsis, so long text keeps the
        // three-row layout.
        Text(
            text = profile.name,
            color = contentColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Unlike the name, the description's color ignores contentColor: 80% white when selected,
        // gray otherwise.
        Text(
            text = profile.description,
            color = if (isSelected) Color.White.copy(alpha = 0.8f) else Color.Gray,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
