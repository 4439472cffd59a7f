package ru.privelor.app.ui.discord

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.privelor.app.data.AuraPrefs

internal suspend fun captionPrefsSave(captionPrefs: AuraPrefs,
    density: Density,
    knownCaptionKb: MutableState<Dp>
) {
    // Persist the remembered keyboard height in pixels. Guarded by the
    // same 160dp threshold: a smaller reading is a transient and must
    // not overwrite the stored value.
    if (knownCaptionKb.value > 160.dp) {
        // Rounds back to pixels, e.g. 320dp at density 2.625 is stored as 840px.
        captionPrefs.setKeyboardHeightPx(with(density) { knownCaptionKb.value.roundToPx() })
    }
}
