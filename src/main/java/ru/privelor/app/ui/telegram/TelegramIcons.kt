/*
 * Holds the icon slots for the Telegram-styled screens as composable lambdas in one singleton, so
 * callers pass a slot rather than calling a drawing function themselves. Most slots forward to a
 * shared drawing composable with a color from TelegramColors or a fixed literal. The channel
 * avatar is built from a clipped Box and a Text glyph. The remove-friend slot draws its own shape
 * on a Canvas. The record-mode slot takes the current mode as a parameter and runs in an
 * AnimatedContentScope.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privelor.app.ui.discord.ChatBackIcon

internal object TelegramIcons {
  val backIcon: @Composable () -> Unit = {
    ChatBackIcon(TelegramColors.Text)
  }

  val moreIcon: @Composable () -> Unit = {
    TgMoreIcon(TelegramColors.Text)
  }

  /**
   * The avatar is a 48dp circle filled with the theme blue at 35% alpha, with a fullwidth "＃"
   * glyph centred in it.
   */
  val channelAvatar: @Composable () -> Unit = {
    Box(
      modifier = Modifier
        .size(48.dp)
        .clip(CircleShape)
        .background(TelegramColors.Blue.copy(alpha = 0.35f)),
      contentAlignment = Alignment.Center,
    ) {
      Text("＃", color = TelegramColors.Text, fontSize = 18.sp)
    }
  }

  val menuIcon: @Composable () -> Unit = {
    TgSettingsMoreIcon(TelegramColors.Text)
  }

  val bellIcon: @Composable () -> Unit = {
    TgNavBellIcon()
  }

  val appearanceIcon: @Composable () -> Unit = {
    TgNavAppearanceIcon()
  }

  val monitorIcon: @Composable () -> Unit = {
    TgNavMonitorIcon()
  }

  val storageIcon: @Composable () -> Unit = {
    TgNavStorageIcon()
  }

  val micIcon: @Composable () -> Unit = {
    TgNavMicIcon()
  }

  val infoIcon: @Composable () -> Unit = {
    TgNavInfoIcon()
  }

  val ideaIcon: @Composable () -> Unit = {
    TgNavIdeaIcon()
  }

  val accountIcon: @Composable () -> Unit = {
    TgSettingsMoreAccountIcon(TelegramColors.Text)
  }

  val logoutIcon: @Composable () -> Unit = {
    TgSettingsMoreLogoutIcon(Color(0xFFFF8A80))
  }

  val profileCameraIcon: @Composable () -> Unit = {
    TgProfileCameraIcon(TelegramColors.Text)
  }

  val profileEditIcon: @Composable () -> Unit = {
    TgProfileEditIcon(TelegramColors.Text)
  }

  val profileSettingsIcon: @Composable () -> Unit = {
    TgProfileSettingsIcon(TelegramColors.Text)
  }

  /**
   * The reply-close and edit-close slots draw the same icon in the same color, so the two look
   * identical.
   */
  val replyCloseIcon: @Composable () -> Unit = {
    TgComposerCloseIcon(TelegramColors.MutedSoft)
  }

  val editCloseIcon: @Composable () -> Unit = {
    TgComposerCloseIcon(TelegramColors.MutedSoft)
  }

  val attachIcon: @Composable () -> Unit = {
    TgAttachIcon(TelegramColors.MutedSoft)
  }

  /**
   * The AnimatedContentScope receiver lets this lambda serve as the content of an AnimatedContent
   * keyed by the mode. Video shows the video-note icon, and any other mode shows the mic, both in
   * white.
   */
  val recordModeIcon: @Composable AnimatedContentScope.(TgRecordMode) -> Unit = @Composable { mode ->
    if (mode == TgRecordMode.Video) {
      TgVideoNoteIcon(Color.White)} else {
      TgComposerMicIcon(Color.White)}
  }

  val phoneIcon: @Composable () -> Unit = {
    TgPhoneIcon(TelegramColors.Text)
  }

  val addFriendIcon: @Composable () -> Unit = {
    TgAddFriendIcon(TelegramColors.Text)
  }

  /**
   * This slot reuses the add-friend glyph, so color is the only thing that tells it apart from
   * addFriendIcon.
   */
  val cancelRequestIcon: @Composable () -> Unit = {
    TgAddFriendIcon(Color(0xFFFF8A80))
  }

  // Person outline (head and shoulders) with a minus sign beside it.
  val removeFriendIcon: @Composable () -> Unit = {
    Canvas(modifier = Modifier.size(20.dp)) {
      // Converting 1.8dp to pixels inside the draw scope keeps the stroke density-aware, and the
      // minus line below repeats the same width.
      val stroke = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round)
      // This is the same literal as in logoutIcon and cancelRequestIcon, so change all three
      // together.
      val color = Color(0xFFFF8A80)
      // On a 20px canvas the radius is 20 × 0.16 = 3.2px and the centre is (7.6, 6.4).
      val headRadius = size.minDimension * 0.16f
      drawCircle(
          color = color,
          radius = headRadius,
          center = Offset(size.width * 0.38f, size.height * 0.32f),
          style = stroke,
      )
      // On a 20px canvas the arc's box starts at (1.6, 9.6) and measures 11.6 × 10, so it reaches
      // down to y = 19.6. The angles run clockwise from the 3 o'clock direction.
      drawArc(
          color = color,
          startAngle = 20f,
          sweepAngle = 140f,
          useCenter = false,
          topLeft = Offset(size.width * 0.08f, size.height * 0.48f),
          size = Size(size.width * 0.58f, size.height * 0.5f),
          style = stroke,
      )
      // On a 20px canvas the line runs from x = 12.4 to x = 18 at y = 11, which keeps it to the
      // right of the head's rightmost edge at x = 10.8.
      drawLine(
          color = color,
          start = Offset(size.width * 0.62f, size.height * 0.55f),
          end = Offset(size.width * 0.9f, size.height * 0.55f),
          strokeWidth = 1.8.dp.toPx(),
          cap = StrokeCap.Round,
      )
    }
  }
}
