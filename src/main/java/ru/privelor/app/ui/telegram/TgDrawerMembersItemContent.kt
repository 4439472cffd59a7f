/*
 * Renders one member row of a lazy list by picking the user at the given index, deciding their
 * online state and composing avatar, name, badges and a status line. A live presence entry for the
 * user, holding a status string and an online flag, takes priority over the user's stored presence
 * and online fields. The status text comes from telegramChatStatusLabel, which receives the later
 * of two last-seen sources. Each row ends with an indented hairline divider.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privelor.app.data.AuraUser
import ru.privelor.app.data.effectivePeerLastSeenAt
import ru.privelor.app.data.telegramChatStatusLabel
import ru.privelor.app.ui.discord.Avatar

/** One row of the group members list: avatar with online dot, name, badges and status line. */
@Composable
internal fun LazyItemScope.TgDrawerMembersItemContent(
    index: Int,
    items: List<AuraUser>,
    presenceByUserId: Map<String, Pair<String?, Boolean>>,
    ownerId: String?,
    onOpenMember: (AuraUser) -> Unit,
    meId: String?,
    lastSeenByUserId: Map<String, Long>,
    idleSinceByUserId: Map<String, Long>,
) {
    // items[index] throws if the index is out of range, so the caller must pass a position valid
    // for this list.
    val u = items[index]
    val pres = presenceByUserId[u.id]
    // If the pair exists but its first value is null, the user's own presence is still used.
    val presence = pres?.first ?: u.presence
    // An explicit online flag wins even when false, so a false override hides the dot whatever the
    // presence string says. Without an override, the user counts as online when their online field
    // is set or presence is anything other than "offline".
    val online =
        pres?.second
            ?: ((u.online) || (presence != "offline"))
    // A null or blank ownerId marks nobody as owner.
    val isOwner = !ownerId.isNullOrBlank() && u.id == ownerId
    val isMe = u.id == meId
    Column {
        // Passing this source with indication = null makes the row clickable without a ripple.
        val ia = remember { MutableInteractionSource() }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(interactionSource = ia, indication = null, onClick = TgDrawerMemberOpenAction(onOpenMember, u))
                .padding(vertical = 11.dp)
        ) {
            // The 46dp box leaves a little room around the 44dp avatar, with the 13dp dot pinned
            // to its bottom-end corner.
            val avSz = 46.dp
            val dotSz = 13.dp
            Box(Modifier.size(avSz)) {
                Avatar(
                    u.resolvedAvatar(),
                    u.nick,
                    44.dp,
                    userId = u.id
                )
                if (online) {
                    // The dot is drawn as a ring: an outer circle in the panel colour, 2dp
                    // padding, then an inner TgOnline circle of 13 - 2·2 = 9dp, so a
                    // panel-coloured border separates it from the avatar.
                    Box(
                        Modifier
                            .align(Alignment.BottomEnd)
                            .size(dotSz)
                            .clip(CircleShape)
                            .background(TgDrawerPanel)
                            .padding(2.dp)
                            .clip(CircleShape)
                            .background(TgOnline)
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f, fill = false) lets a long name shrink and ellipsize so the badges
                    // stay visible, without pushing short names' badges to the row's far end.
                    Text(
                        text = u.nick.ifBlank { "Пользователь" },
                        modifier = Modifier.weight(1f, fill = false),
                        color = TelegramColors.Text,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    if (isMe) {
                        Text(
                            text = "  вы",
                            color = TelegramColors.Muted,
                            fontSize = 12.sp
                        )
                    }
                    if (isOwner) {
                        Text(
                            text = "ВЛАДЕЛЕЦ",
                            modifier =
                                Modifier
                                    .padding(start = 8.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(TelegramColors.Blue)
                                    .padding(horizontal = 7.dp, vertical = 3.dp),
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.3.sp
                        )
                    }
                }
                run {
                    // The current user's own row always reads "в сети", whatever presence says.
                    val statusLine = if (isMe) {
                        "в сети"
                    } else {
                        // lastSeenAt is the larger of the effective value (0 when null) and
                        // u.lastSeen, and becomes null unless positive. For example, null and 0
                        // give null, while 1700 and 1650 give 1700. The group, member-count and
                        // typing arguments are fixed because this is a per-person label.
                        telegramChatStatusLabel(
                            presence = presence,
                            online = online,
                            connected = true,
                            lastSeenAt =
                                maxOf(
                                    effectivePeerLastSeenAt(
                                        u.id,
                                        lastSeenByUserId,
                                        idleSinceByUserId,
                                    ) ?: 0L,
                                    u.lastSeen,
                                ).takeIf { it > 0L },
                            isGroupChat = false,
                            memberCount = 0,
                            typingNick = null,
                            idleSinceAt = idleSinceByUserId[u.id],
                        )
                    }
                    // The colour follows online alone, so the own row can show "в сети" in the
                    // muted colour when online is false.
                    val statusColor =
                        if (online) TelegramColors.Blue else TelegramColors.Muted
                    Text(
                        statusLine,
                        modifier = Modifier.padding(top = 2.dp),
                        color = statusColor,
                        fontSize = 13.sp
                    )
                }
            }
        }
        // The 58dp start inset equals the 46dp avatar box plus the 12dp spacer, so the divider
        // lines up with the text column.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(start = 58.dp)
                .height(1.dp)
                .background(TgDrawerHairline.copy(alpha = 0.7f))
        )
    }
}
