/*
 * Animates to page next.ordinal, so TgTab order must match page order.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollPagerToTab(pagerState: PagerState, next: TgTab) {
    pagerState.animateScrollToPage(page = next.ordinal);
}
