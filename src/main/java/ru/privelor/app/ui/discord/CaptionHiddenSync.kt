package ru.privelor.app.ui.discord

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal suspend fun captionHiddenSync(captionHiddenKb: Dp,
    captionNavBottom: Dp,
    captionMaxKb: Dp,
    knownCaptionKb: MutableState<Dp>
) {
    // The observed value replaces the remembered height instead of being
    // combined with it by min(); real knowledge (> 160dp) is never touched.
    val seeded = knownCaptionKb.value
    if (seeded > 160.dp) return // arrived/settled knowledge wins
    // For example, a 250dp hidden height plus a 48dp nav bar gives 298dp, then capped. A zero
    // hidden height yields 0dp and stores nothing.
    val settledKb =
        if (captionHiddenKb > 0.dp) {
            (captionHiddenKb + captionNavBottom).coerceIn(0.dp, captionMaxKb)
        } else 0.dp
    // Only a height above 160dp is taken as a real keyboard.
    if (settledKb > 160.dp) {
        knownCaptionKb.value = settledKb
    }
}
