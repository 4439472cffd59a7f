/*
 * Shows a bottom sheet of actions for an entry in the DM list: a Friend context gets a removal
 * action, and a Group context gets invite, edit and leave actions. A non-null context opens the
 * sheet. It only closes when the caller passes null again, and the last non-null context is kept
 * in shown so the content stays drawn while the sheet slides out. Each action calls its callback
 * with the friend id or the AuraDm and then onDismiss. A back press or a tap on the backdrop also
 * calls onDismiss, and the measured sheet height sets how far the sheet travels.
 */
package ru.privelor.app.ui.discord

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.privelor.app.data.AuraDm
import kotlin.math.max

/**
 * Нижняя шторка с контекстными действиями для ЛС/друзей
 * (выезжает снизу, опасные действия выделены цветом).
 */
@Composable
fun DmListContextSheet(
    context: DmListContext?,
    onDismiss: () -> Unit,
    onRemoveFriend: (String) -> Unit,
    onInviteGroup: (AuraDm) -> Unit,
    onEditGroup: (AuraDm) -> Unit,
    onLeaveGroup: (AuraDm) -> Unit,
) {
    val visible = context != null
    // Stays true through the whole closing animation, so the sheet is still composed after context
    // has already become null.
    var mounted by remember { mutableStateOf(false) }
    var shown by remember { mutableStateOf<DmListContext?>(null) }
    // The value 280 is used only until the first onSizeChanged reports the real height of the
    // Column.
    var sheetHeightPx by remember { mutableFloatStateOf(280f) }
    // This is the sheet's translationY in pixels: 0 is fully open, and positive values push it
    // below the bottom edge.
    val animY = remember { Animatable(0f) }
    val backdropAlpha = remember { Animatable(0f) }

    // Удерживаем последний контекст во время анимации закрытия.
    if (context != null) shown = context

    // The handler is only enabled while visible, so back presses during the closing animation are
    // not consumed here.
    BackHandler(enabled = visible) { onDismiss() }

    // Because the effect is keyed on visible, flipping it cancels the running animation and starts
    // the other branch. For example, with a height of 280 the sheet starts or ends at 322 px below
    // its resting place.
    LaunchedEffect(visible) {
        if (visible) {
            mounted = true
            // Старт с запасом за нижним краем, чтобы лист был целиком скрыт.
            val d = max(sheetHeightPx, 1f)
            animY.snapTo(d * 1.15f)
            backdropAlpha.snapTo(0f)
            // The fade is launched separately so that it runs in parallel with the slide: 220 ms
            // for the fade against 280 ms for the slide.
            launch { backdropAlpha.animateTo(1f, tween(220)) }
            animY.animateTo(0f, tween(280, easing = FastOutSlowInEasing))
        } else if (mounted) {
            launch { backdropAlpha.animateTo(0f, tween(180)) }
            animY.animateTo(
                max(sheetHeightPx, 1f) * 1.15f,
                tween(220, easing = FastOutSlowInEasing),
            )
            // These resets run only after animateTo returns. If visible turns true mid-close, the
            // coroutine is cancelled and neither reset happens.
            mounted = false
            shown = null
        }
    }

    // Nothing is composed when the sheet is neither open nor animating closed.
    if (!mounted && !visible) return
    // Guards the case where shown was already cleared even though mounted is still set.
    val ctx = shown ?: return

    // The outer Box fills the parent so the backdrop can cover the whole screen behind the sheet.
    Box(modifier = Modifier.fillMaxSize()) {
        // Подложка
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { this.alpha = backdropAlpha.value }
                    .background(Color.Black.copy(alpha = 0.5f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onDismiss,
                    ),
        )

        // Шторка снизу
        Column(
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .onSizeChanged { sheetHeightPx = max(it.height.toFloat(), 1f) }
                    .graphicsLayer { translationY = animY.value }
                    .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                    .background(Color(0xFF2B2D31))
                    .navigationBarsPadding()
                    .padding(bottom = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A small grab bar, 12% of the sheet width and 4 dp tall.
            Box(
                modifier =
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 10.dp, bottom = 8.dp)
                        .fillMaxWidth(0.12f)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color.White.copy(alpha = 0.22f)),
            )

            // Only the Friend and Group branches draw content. Any other context shows just the
            // handle and the spacer.
            when (ctx) {
                is DmListContext.Friend -> {
                    Text(
                        ctx.friendNick,
                        Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                        color = DiscordColors.TextMuted,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Passes only the friend id upward and then asks for dismissal.
                    DmContextAction(
                        label = "Удалить из друзей",
                        danger = true,
                        onClick = {
                            onRemoveFriend(ctx.friendId)
                            onDismiss()
                        },
                    )
                }
                is DmListContext.Group -> {
                    // Each group action receives the whole AuraDm rather than an id.
                    DmContextAction(
                        label = "Пригласить",
                        onClick = {
                            onInviteGroup(ctx.dm)
                            onDismiss()
                        },
                    )
                    DmContextAction(
                        label = "Редактировать",
                        onClick = {
                            onEditGroup(ctx.dm)
                            onDismiss()
                        },
                    )
                    // A 1 dp divider that sets the destructive leave action apart from the other
                    // two.
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 6.dp)
                                .height(1.dp)
                                .background(Color(0xFF3F4147)),
                    )
                    DmContextAction(
                        label = "Покинуть группу",
                        danger = true,
                        onClick = {
                            onLeaveGroup(ctx.dm)
                            onDismiss()
                        },
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}

/**
 * Draws one full-width row with no ripple. The danger flag only switches the text colour from
 * DiscordColors.Text to DiscordColors.Danger.
 */
@Composable
private fun DmContextAction(
    label: String,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    // Padding is applied after clickable, so the whole padded row, not only the text, responds to
    // taps.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClick,
                )
                .padding(horizontal = 20.dp, vertical = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = label,
            color = if (danger) DiscordColors.Danger else DiscordColors.Text,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
