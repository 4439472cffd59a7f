/*
 * Finds the @-mention being typed before the cursor, builds the people who can be mentioned in the
 * current chat, filters and sorts them by the typed text, and draws them in one of two popup
 * styles. Data flows from mentionQueryAt into filterMentionCandidates and chatMentionMembers, then
 * MentionPickerPanel shows the result, and a pick goes through insertMention. insertMentionAt runs
 * mentionQueryAt again, so the cursor must still sit inside the same @ token when a nick is
 * picked, or the text is returned unchanged.
 */
package ru.privelor.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.LinkedHashMap
import ru.privelor.app.data.AuraDm
import ru.privelor.app.data.AuraUser
import ru.privelor.app.ui.telegram.TelegramColors

internal fun mentionQueryAt(text: String, cursor: Int): MentionQuery? {
    // Clamping keeps an out-of-range selection from making substring throw.
    val c = cursor.coerceIn(0, text.length)
    val before = text.substring(0, c)
    val at = before.lastIndexOf('@')
    if (at < 0) return null
    if (at > 0 && !before[at - 1].isWhitespace()) return null
    val q = before.substring(at + 1)
    if (q.any { it.isWhitespace() }) return null
    return MentionQuery(at, c, q)
}

internal fun insertMentionAt(text: String, cursor: Int, nick: String): Pair<String, Int> {
    val mq = mentionQueryAt(text, cursor) ?: return text to cursor
    val insert = "@$nick "
    // Text after the cursor is kept. The whole result is cut to 2000 characters, and the next line
    // keeps the cursor inside the cut text.
    val next = (text.substring(0, mq.start) + insert + text.substring(mq.end)).take(2000)
    val pos = (mq.start + insert.length).coerceAtMost(next.length)
    return next to pos
}

internal fun insertMention(value: TextFieldValue, nick: String): TextFieldValue {
    // With a range selected, the query ends at the selection start, so the selected text stays
    // after the inserted nick.
    val cursor = value.selection.start
    val (next, pos) = insertMentionAt(value.text, cursor, nick)
    return TextFieldValue(text = next, selection = TextRange(pos))
}

/**
 * Users are merged by id from extra, then friends, then group members, and blank ids and meId are
 * skipped. A group chat yields its member ids in order, a direct chat yields only the peer, and
 * anything else yields an empty list.
 */
internal fun chatMentionMembers(
    meId: String?,
    isGroupChat: Boolean,
    groupDm: AuraDm?,
    peerId: String?,
    peerNick: String,
    peerAvatar: String?,
    friends: List<AuraUser>,
    presenceByUserId: Map<String, Pair<String, Boolean>>,
    avatarsByUserId: Map<String, String>,
    extra: List<AuraUser> = emptyList(),
): List<MentionCandidate> {
    val byId = LinkedHashMap<String, AuraUser>()
    // Keeps the entry with the longer nick when a user appears more than once.
    fun put(u: AuraUser?) {
        if (u == null || u.id.isBlank() || u.id == meId) return
        val prev = byId[u.id]
        // On equal nick length the earlier entry stays, so extra wins over friends and friends win
        // over group members.
        if (prev == null || prev.nick.length < u.nick.length) byId[u.id] = u
    }
    extra.forEach(::put)
    friends.forEach(::put)
    groupDm?.members?.forEach(::put)

    fun candidate(userId: String, fallbackNick: String, fallbackAvatar: String?): MentionCandidate? {
        if (userId.isBlank() || userId == meId) return null
        val user = byId[userId]
        // A user with id "abcdef123456" and no usable nick or fallback is shown as "abcdef12".
        val nick = user?.nick?.takeIf { it.isNotBlank() }
            ?: fallbackNick.takeIf { it.isNotBlank() }
            ?: userId.take(8)
        val avatar = user?.resolvedAvatar()
            ?: fallbackAvatar
            ?: avatarsByUserId[userId]
        // Values from presenceByUserId override the user's own presence and online fields.
        val presence = presenceByUserId[userId]?.first ?: user?.presence.orEmpty()
        // This parses as (map value ?: user?.online) == true, so a null from both sources gives
        // false.
        val online = presenceByUserId[userId]?.second ?: user?.online == true
        return MentionCandidate(
            id = userId,
            nick = nick,
            avatarUrl = avatar,
            presence = presence,
            online = online,
        )
    }

    if (isGroupChat) {
        // memberIds is used first, and the ids of members only when memberIds is missing or empty.
        val ids = groupDm?.memberIds?.takeIf { it.isNotEmpty() }
            ?: groupDm?.members?.map { it.id }.orEmpty()
        val fromApi = ids.mapNotNull { id ->
            candidate(id, byId[id]?.nick ?: "", null)
        }
        // When the group gives no ids, every merged user is offered, including friends and extra.
        if (fromApi.isNotEmpty()) return fromApi
        return byId.values.mapNotNull { u ->
            candidate(u.id, u.nick, u.resolvedAvatar())
        }
    }

    if (!peerId.isNullOrBlank()) {
        return listOfNotNull(candidate(peerId, peerNick, peerAvatar))
    }
    return emptyList()
}

/**
 * Matching is a case-insensitive substring test, and a blank query keeps everyone. Online users
 * come first, then nicks in alphabetical order, so "Bob" (online) comes before "al" (offline).
 */
internal fun filterMentionCandidates(
    members: List<MentionCandidate>,
    query: String,
): List<MentionCandidate> {
    val q = query.trim().lowercase()
    return members
        .filter { q.isEmpty() || it.nick.lowercase().contains(q) }
        .sortedWith(compareByDescending<MentionCandidate> { it.online }.thenBy { it.nick.lowercase() })
}

@Composable
internal fun MentionPickerPanel(
    items: List<MentionCandidate>,
    style: MentionPickerStyle,
    onPick: (MentionCandidate) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list draws nothing, which hides the popup.
    if (items.isEmpty()) return
    when (style) {
        MentionPickerStyle.Discord -> DiscordMentionPicker(items, onPick, modifier)
        MentionPickerStyle.Telegram -> TelegramMentionPicker(items, onPick, modifier)
    }
}

@Composable
private fun DiscordMentionPicker(
    items: List<MentionCandidate>,
    onPick: (MentionCandidate) -> Unit,
    modifier: Modifier,
) {
    val listState = rememberLazyListState()
    // The list jumps back to the top whenever the first candidate changes, for example as the
    // query narrows.
    LaunchedEffect(items.firstOrNull()?.id) { listState.scrollToItem(0) }
    Column(
        modifier
            .fillMaxWidth()
            .shadow(12.dp, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF111214)),
    ) {
        Text(
            text = "УЧАСТНИКИ",
            modifier = Modifier.padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 6.dp),
            color = Color(0xFF949BA4),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.6.sp,
        )
        LazyColumn(
            state = listState,
            modifier = Modifier.heightIn(max = 240.dp),
            contentPadding = PaddingValues(start = 6.dp, end = 6.dp, bottom = 6.dp),
        ) {
            itemsIndexed(items, key = { _, m -> m.id }) { index, m ->
                DiscordMentionRow(
                    member = m,
                    selected = index == 0,
                    onPick = { onPick(m) },
                )
                // A divider is drawn between rows but not after the last one.
                if (index < items.lastIndex) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(Color(0xFF2F3236))
                            .padding(horizontal = 8.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun TelegramMentionPicker(
    items: List<MentionCandidate>,
    onPick: (MentionCandidate) -> Unit,
    modifier: Modifier,
) {
    val listState = rememberLazyListState()
    LaunchedEffect(items.firstOrNull()?.id) { listState.scrollToItem(0) }
    Column(
        modifier
            .fillMaxWidth()
            .shadow(10.dp, RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp))
            .background(TelegramColors.Surface),
    ) {
        LazyColumn(
            state = listState,
            modifier = Modifier.heightIn(max = 260.dp),
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 6.dp),
        ) {
            itemsIndexed(items, key = { _, m -> m.id }) { index, _ ->
                MentionCandidateItem(items, index, onPick)
            }
        }
    }
}
