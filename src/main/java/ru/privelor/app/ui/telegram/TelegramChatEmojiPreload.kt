/*
 * Suspends until EmojiCatalog.ensureLoaded has run for the given application context.
 */
package ru.privelor.app.ui.telegram

import android.content.Context
import ru.privelor.app.data.EmojiCatalog

internal suspend fun loadEmojiCatalog(appCtx: Context) {
    EmojiCatalog.ensureLoaded(appCtx)
}
