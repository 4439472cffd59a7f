/*
 * Shows one mention candidate as a tappable row in a lazy list, taking the whole list plus an
 * index rather than the candidate itself. The index decides both which candidate is shown and
 * whether the row gets the highlight tint. A tap hands the shown candidate to onPick, and the row
 * is kept out of focus traversal.
 */
package ru.privelor.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.privelor.app.ui.discord.Avatar
import ru.privelor.app.ui.telegram.TelegramColors

// One row of the mention picker list; the first candidate is highlighted.
@Composable
internal fun LazyItemScope.MentionCandidateItem(
    items: List<MentionCandidate>,
    index: Int,
    onPick: (MentionCandidate) -> Unit,
) {
    // The index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
    val m = items[index]
    // Only index 0 gets white at 6% alpha; every other row stays transparent.
    val bg = if (index == 0) Color.White.copy(0.06f) else Color.Transparent
    Row(
        Modifier
            .fillMaxWidth()
            .background(bg)
            .focusProperties { canFocus = false }
            .pointerInput(m.id) {
                // Keyed by the candidate id so the tap handler restarts when the row shows another candidate.
                detectTapGestures(onTap = { onPick(m) })
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The 40dp avatar and the name are separated by the 12dp spacedBy gap.
        Avatar(m.avatarUrl, m.nick, size = 40.dp, userId = m.id)
        // One line with an ellipsis, so a long nick cannot make the row taller.
        Text(
            m.nick,
            color = TelegramColors.Text,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
