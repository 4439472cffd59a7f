package ru.privelor.app.ui.discord

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.privelor.app.ui.chat.AuraImeTracker

/** Remember the settled keyboard height; seeds only clearly real keyboards. */
internal suspend fun captionHeightSync(captionImeTracker: AuraImeTracker,
    density: Density,
    captionMaxKb: Dp,
    knownCaptionKb: MutableState<Dp>
) {
    // Every settled keyboard height the tracker reports is converted to dp
    // and clamped to the caption's maximum before it may become knowledge.
    snapshotFlow { captionImeTracker.settledPx }.collect { px ->
        if (px <= 0) return@collect
        // Only heights above 160dp count as a real keyboard; smaller
        // readings are treated as transient resizes and ignored.
        val kb = with(density) { px.toDp() }.coerceIn(0.dp, captionMaxKb)
        // For example, 840px at density 2.625 is 320dp, capped at captionMaxKb. If captionMaxKb is
        // 160dp or less, nothing is ever stored.
        if (kb > 160.dp) knownCaptionKb.value = kb
    }
}
