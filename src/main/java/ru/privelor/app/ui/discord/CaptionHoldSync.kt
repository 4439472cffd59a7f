package ru.privelor.app.ui.discord

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import ru.privelor.app.ui.chat.AuraImeTracker

internal suspend fun CoroutineScope.captionHoldSync(captionHold: MutableState<Dp>,
    captionImeTracker: AuraImeTracker,
    captionIme: State<Dp>,
    captionNavBottom: Dp
) {
    // A hold of 1dp or less counts as none, so no timer starts.
    if (captionHold.value <= 1.dp) return
    // Safety net: release the hold after 1200ms regardless.
    val net = launch {
        delay(1200)
        captionHold.value = 0.dp
    }
    try {
        // Release only once the keyboard has been seen and has settled:
        //   • settled with a keyboard gap above 120dp = seat reached;
        //   • settled with the gap below 80dp = keyboard gone.
        // Anything else is left to the safety net.
        var seenIme = false
        snapshotFlow {
            Pair(captionImeTracker.animating, captionIme.value)
        }
            .collectLatest { (animating, imeDp) ->
                val gap = if (imeDp > 0.dp) captionNavBottom + imeDp else 0.dp
                // seenIme stays true, so a later gap below 80dp means the keyboard closed.
                if (animating || gap > 80.dp) seenIme = true
                if (seenIme && !animating && gap > 120.dp) {
                    // collectLatest cancels this delay if the animation state or height changes
                    // first.
                    delay(140)
                    captionHold.value = 0.dp
                } else if (seenIme && !animating && gap < 80.dp) {
                    delay(180)
                    captionHold.value = 0.dp
                }
            }
    } finally {
        net.cancel()
    }
}
