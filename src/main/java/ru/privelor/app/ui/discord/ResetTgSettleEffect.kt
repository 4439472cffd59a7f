/*
 * Clears the settle flags on the shared TgAttachMotion; the scope and offset arguments are never
 * read.
 */
package ru.privelor.app.ui.discord

import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

internal class ResetTgSettleEffect(
    private val tgMotion: TgAttachMotion
) {

    suspend operator fun invoke(scope: CoroutineScope, offset: Offset) {
                // A null job means no settle is pending, and the call is skipped.
                tgMotion.settleJob?.cancel()
                tgMotion.settled = false
                tgMotion.lifted = false
                tgMotion.originHeight = tgMotion.heightPx
            }
}
