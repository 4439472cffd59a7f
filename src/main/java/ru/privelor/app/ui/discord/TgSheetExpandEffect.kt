/*
 * Watches the caption state while the sheet is in telegramStyle mode and media is selected. The
 * condition is that captionEmoji is set or captionIme exceeds 8 dp. Each change of that condition
 * goes to TgSheetExpandCollector, which expands the sheet when the value is true.
 */
package ru.privelor.app.ui.discord

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class TgSheetExpandEffect(
    private val telegramStyle: Boolean,
    private val selected: MutableState<List<Uri>>,
    private val captionIme: State<Dp>,
    private val captionEmoji: MutableState<Boolean>,
    private val tgMotion: TgAttachMotion,
    private val scope: CoroutineScope
) {

    suspend operator fun invoke() {
                if (telegramStyle) {
                    // The selection is read only once, so later changes to it neither start nor
                    // stop this collection.
                    val hasMedia = selected.value.isNotEmpty()
                    if (hasMedia) {
                        // snapshotFlow emits only when the combined boolean changes, and collect
                        // suspends until the coroutine is cancelled.
                        snapshotFlow { captionEmoji.value || captionIme.value > 8.dp }
                            .collect(TgSheetExpandCollector(tgMotion, scope))
                    }
                }
            }
}
