package ru.privelor.app.ui.discord

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.privelor.app.data.AvatarStore
import ru.privelor.app.data.absoluteMediaUrl

private val AvatarTints = listOf(
    Color(0xFF5865F2), Color(0xFF3BA55C), Color(0xFFED4245), Color(0xFFFAA61A),
    Color(0xFF8774E1), Color(0xFF2AABEE), Color(0xFFEB459E),
)

/** The image an avatar shows: a remote URL, the cached file of [userId], or the value as given. */
private fun avatarModel(context: android.content.Context, avatarUrl: String?, userId: String?): String? =
    AvatarStore.displayUrl(context, userId, absoluteMediaUrl(avatarUrl) ?: avatarUrl)

/**
 * A round avatar: the first letter of [nick] on a colour picked by [userId] (or the nick), with the
 * image on top once it loads; [online] adds a presence dot.
 */
@Composable
fun Avatar(
    avatarUrl: String?,
    nick: String,
    size: Dp,
    online: Boolean = false,
    userId: String? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val model = remember(avatarUrl, userId) { avatarModel(context, avatarUrl, userId) }
    val tint = AvatarTints[Math.floorMod((userId ?: nick).hashCode(), AvatarTints.size)]
    Box(modifier.size(size)) {
        Box(
            Modifier.size(size).clip(CircleShape).background(tint),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                nick.trim().take(1).uppercase().ifBlank { "?" },
                color = Color.White,
                fontSize = (size.value * 0.42f).sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (!model.isNullOrBlank()) {
                AsyncImage(model, null, Modifier.size(size).clip(CircleShape), contentScale = ContentScale.Crop)
            }
        }
        if (online) {
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(size / 3.5f)
                    .clip(CircleShape)
                    .background(Color(0xFF101014))
                    .padding(2.dp)
                    .clip(CircleShape)
                    .background(DiscordColors.Online),
            )
        }
    }
}

/** An avatar that opens its photo when tapped, and says [hasNoPhotoText] when there is none. */
@Composable
fun OpenableAvatar(
    avatarUrl: String?,
    nick: String,
    size: Dp,
    userId: String?,
    hasNoPhotoText: String,
    onOpenPhoto: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val photo = remember(avatarUrl, userId) { avatarModel(context, avatarUrl, userId) }
    Avatar(
        avatarUrl,
        nick,
        size,
        userId = userId,
        modifier = modifier
            .clip(CircleShape)
            .semantics { contentDescription = if (photo.isNullOrBlank()) hasNoPhotoText else "Фото профиля" }
            .clickable(enabled = !photo.isNullOrBlank()) { photo?.let(onOpenPhoto) },
    )
}
