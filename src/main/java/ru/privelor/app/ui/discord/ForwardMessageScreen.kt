/*
 * Shows a full-screen list of chats that a message can be forwarded to, and builds that list from
 * DM records. buildForwardTargets turns DM, member and friend data into ForwardTarget rows, and
 * ForwardMessageScreen filters those rows by a search query and reports the tapped row through
 * onSelect. The caller owns the query: the screen only reads it and sends edits through
 * onQueryChange, so the caller must pass the new value back in before the field shows it. Two
 * small Canvas helpers draw the search glass and the chevron at the end of each row.
 */
package ru.privelor.app.ui.discord

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privelor.app.data.AuraDm
import ru.privelor.app.data.AuraUser

/**
 * Discord-style full-screen chat picker for message forwarding.
 */
@Composable
fun ForwardMessageScreen(
    targets: List<ForwardTarget>,
    query: String,
    onQueryChange: (String) -> Unit,
    onBack: () -> Unit,
    onSelect: (ForwardTarget) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The system back press is routed to onBack while this screen is shown.
    BackHandler(onBack = onBack)
    // Recomputed only when targets or query change. The query is trimmed and lowercased, then
    // matched as a substring of the title or subtitle, so " Ан " matches "Анна". Subtitles carry
    // presence or member counts, so a query like "в сети" matches every online DM.
    val visible = remember(targets, query) {
        val q = query.trim().lowercase()
        if (q.isEmpty()) {
            targets
        } else {
            targets.filter {
                it.title.lowercase().contains(q) ||
                    it.subtitle.lowercase().contains(q)
            }
        }
    }

    // Status and navigation bar insets are padded here, so the header and list never sit under the
    // system bars.
    Column(
        modifier
            .fillMaxSize()
            .background(DiscordColors.Main)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HeaderIconButton(onBack, 44.dp, content = ForwardMessageScreenIcons.backIcon)
            Column(Modifier.padding(start = 4.dp)) {
                Text("Переслать сообщение", color = DiscordColors.Text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text("Выберите чат", color = DiscordColors.TextDark, fontSize = 13.sp)
            }
        }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF1E1F22))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ForwardSearchIcon(DiscordColors.TextDark, Modifier.size(18.dp))
            Spacer(Modifier.width(10.dp))
            // The field is controlled: it shows only the query the caller passes in, and it does
            // not change by itself on typing.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(color = DiscordColors.Text, fontSize = 15.sp),
                singleLine = true,
                cursorBrush = SolidColor(DiscordColors.Accent),
                decorationBox = { inner ->
                    Box {
                        // The placeholder checks isEmpty, not isBlank, so a query of only spaces
                        // hides it while the list stays unfiltered.
                        if (query.isEmpty()) Text("Поиск", color = DiscordColors.TextDark, fontSize = 15.sp)
                        inner()
                    }
                },
            )
        }

        // A whitespace-only query trims to empty and leaves visible equal to targets. So a blank
        // query with an empty list means there are no targets at all, and a non-blank query means
        // nothing matched.
        if (visible.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        if (query.isBlank()) "Нет доступных чатов" else "Ничего не найдено",
                        color = DiscordColors.Text,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        if (query.isBlank()) "Сюда можно переслать только в другие чаты" else "Попробуй другое название чата",
                        modifier = Modifier.padding(top = 6.dp),
                        color = DiscordColors.TextDark,
                        fontSize = 14.sp,
                    )
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().background(Color(0xFF111214)),
                contentPadding = PaddingValues(vertical = 8.dp),
            ) {
                // LazyColumn keys must be distinct. This holds as long as no two targets share a
                // roomId, since each target takes its roomId from its DM's channelId.
                items(visible, key = { it.roomId }) { target ->
                    val interaction = remember { MutableInteractionSource() }
                    // Passing null as the indication turns off the press ripple. The remembered
                    // interaction source is kept per row.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(interaction, null) { onSelect(target) }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // For a DM this passes the peer id. For a group it falls back to the room
                        // id, because userId is null there and isGroup is true.
                        Avatar(target.avatarUrl, target.title, 42.dp, userId = target.userId ?: target.roomId.takeIf { target.isGroup })
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            Text(target.title, color = DiscordColors.Text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(target.subtitle, Modifier.padding(top = 2.dp), color = DiscordColors.TextDark, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        ForwardChevronIcon(DiscordColors.TextDark, Modifier.size(20.dp))
                    }
                }
            }
        }
    }
}

/**
 * Draws a magnifying glass that scales with whatever size the modifier gives it.
 */
@Composable
private fun ForwardSearchIcon(tint: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val stroke = Stroke(width = 1.7.dp.toPx(), cap = StrokeCap.Round)
        // At 18dp the ring radius is 0.32 × 18 = 5.76dp, centred at 7.56dp on both axes. The
        // handle runs diagonally from 62% to 86% of the box.
        val r = size.minDimension * 0.32f
        drawCircle(tint, radius = r, center = Offset(size.width * 0.42f, size.height * 0.42f), style = stroke)
        drawLine(
            tint,
            Offset(size.width * 0.62f, size.height * 0.62f),
            Offset(size.width * 0.86f, size.height * 0.86f),
            strokeWidth = stroke.width,
            cap = StrokeCap.Round,
        )
    }
}

/**
 * Draws a right-pointing chevron that scales with the modifier size.
 */
@Composable
private fun ForwardChevronIcon(tint: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val stroke = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round)
        val path = androidx.compose.ui.graphics.Path().apply {
            // Points are laid out on a 24-unit grid and scaled to the canvas. At 20dp the chevron
            // runs from (7.75, 4.42) to the tip at (12.75, 9.42) and back to (7.75, 14.42).
            moveTo(size.width * 9.3f / 24f, size.height * 5.3f / 24f)
            lineTo(size.width * 15.3f / 24f, size.height * 11.3f / 24f)
            lineTo(size.width * 9.3f / 24f, size.height * 17.3f / 24f)
        }
        drawPath(path, tint, style = stroke)
    }
}

/** Builds the forwarding list for [dms], excluding official, dormant and channel-less chats and the current room. */
fun buildForwardTargets(
    dms: List<AuraDm>,
    meId: String?,
    friends: List<AuraUser>,
    currentRoomId: String?,
): List<ForwardTarget> = dms
    .filter { dm ->
        !dm.isOfficial && !dm.dormant && !dm.channelId.isNullOrBlank() && (currentRoomId.isNullOrBlank() || dm.channelId != currentRoomId)
    }
    .map { dm ->
        if (!dm.isGroupChat) {
            // With a known meId, the peer is the first member who is not me. Without it, the first
            // member is taken as is.
            val peer = if (!meId.isNullOrBlank()) dm.members.firstOrNull { it.id != meId } else dm.members.firstOrNull()
            // If no member object was found, the peer id comes from the raw memberIds list
            // instead, skipping meId when it is set.
            val peerId = peer?.id ?: dm.memberIds.firstOrNull { meId.isNullOrBlank() || it != meId }
            val friend = friends.firstOrNull { it.id == peerId }
            // channelId!! cannot throw here, because the filter dropped DMs whose channelId is
            // null or blank. The title falls back from peer nick to friend nick to the DM name to
            // "Чат". The DM counts as online if the friend is online, the friend has any presence
            // other than "offline", or the peer is online.
            ForwardTarget(
                roomId = dm.channelId!!,
                title = peer?.nick?.takeIf { it.isNotBlank() } ?: friend?.nick?.takeIf { it.isNotBlank() } ?: dm.name?.takeIf { it.isNotBlank() } ?: "Чат",
                subtitle = if ((friend?.online == true) || (friend?.presence != null && friend.presence != "offline") || (peer?.online == true)) "в сети" else "не в сети",
                avatarUrl = peer?.resolvedAvatar() ?: friend?.resolvedAvatar() ?: dm.avatarUrl,
                userId = peerId,
                isGroup = false,
            )
        } else {
            // memberIds is preferred over members, and the count is at least 1, so a group with
            // neither list still reads "1 участник".
            val count = maxOf(1, if (dm.memberIds.isNotEmpty()) dm.memberIds.size else dm.members.size)
            // Russian plural rules: 11–14 are checked first so they take the genitive plural.
            // Traced through: 1 and 21 give "участник", 3 and 22 give "участника", 12, 25 and 111
            // give "участников".
            val label = when {
                count % 100 in 11..14 -> "участников"
                count % 10 == 1 -> "участник"
                count % 10 in 2..4 -> "участника"
                else -> "участников"
            }
            // Groups ignore friends and members for display: the title is the DM name or "Группа",
            // and the avatar comes straight from the DM.
            ForwardTarget(
                roomId = dm.channelId!!,
                title = dm.name?.takeIf { it.isNotBlank() } ?: "Группа",
                subtitle = "$count $label",
                avatarUrl = dm.avatarUrl,
                userId = null,
                isGroup = true,
            )
        }
    }
