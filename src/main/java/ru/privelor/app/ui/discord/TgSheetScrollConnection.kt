/*
 * Lets inner scrolling drive the attach sheet: while gestures are on and the sheet is below
 * expanded height, scroll deltas go to the drag function and flings go to the settle function. A
 * negative originHeight marks that no gesture is running; pre-scroll starts one, and post-fling
 * ends it once the sheet rests expanded.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

/** Вложенная прокрутка шторки: пока она не раскрыта, жесты тянут и доводят её саму. */
internal class TgSheetScrollConnection(
    private val tgGesturesOn: State<Boolean>,
    private val tgMotion: TgAttachMotion,
    private val dragTgSheetNow: State<(Float) -> Float>,
    private val settleTgSheetNow: State<(Float) -> Unit>
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (!tgGesturesOn.value) return Offset.Zero
        // On the first scroll of a gesture, cancel any running settle and record the starting
        // height.
        if (tgMotion.originHeight < 0f) {
            tgMotion.settled = false
            tgMotion.lifted = false
            tgMotion.settleJob?.cancel()
            tgMotion.originHeight = tgMotion.heightPx
        }
        // A 1 px tolerance: at 999.5 of 1000 expanded px the sheet counts as expanded, so the
        // content scrolls.
        return if (tgMotion.heightPx < tgMotion.expandedPx - 1f) {
            Offset(0f, dragTgSheetNow.value(available.y))
        } else {
            Offset.Zero
        }
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        // Only downward leftover (positive y) remaining after the content has scrolled pulls the
        // sheet.
        if (!tgGesturesOn.value || available.y <= 0f) return Offset.Zero
        return Offset(0f, dragTgSheetNow.value(available.y))
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        if (!tgGesturesOn.value) return Velocity.Zero
        return if (tgMotion.heightPx < tgMotion.expandedPx - 1f) {
            settleTgSheetNow.value(available.y)
            available
        } else {
            Velocity.Zero
        }
    }

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        if (!tgGesturesOn.value) return Velocity.Zero
        // When the sheet is expanded, not offset, and has no downward velocity left, end the
        // gesture without settling.
        if (tgMotion.heightPx >= tgMotion.expandedPx - 1f &&
            tgMotion.transY <= 1f &&
            available.y <= 0f
        ) {
            tgMotion.originHeight = -1f
            tgMotion.lifted = false
            tgMotion.settled = false
            return Velocity.Zero
        }
        settleTgSheetNow.value(available.y)
        return available
    }
}
