/*
 * Animates the sheet to its expanded height when a true value arrives and the sheet sits clearly
 * below that height.
 */
package ru.privelor.app.ui.discord

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class TgSheetExpandCollector(
    private val tgMotion: TgAttachMotion,
    private val scope: CoroutineScope
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
                        // With expandedPx at 600, a height of 595 animates but 596 does not; an
                        // expandedPx of 1 or less never animates.
                        if (value && tgMotion.expandedPx > 1f &&
                            tgMotion.heightPx < tgMotion.expandedPx - 4f
                        ) {
                            animateTgSheet(tgMotion, scope, tgMotion.expandedPx, 0f)
                        }
                    }
}
