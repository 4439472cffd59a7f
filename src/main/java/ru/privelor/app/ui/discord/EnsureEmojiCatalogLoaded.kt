/*
 * Delegates catalog loading for a context to EmojiCatalog.ensureLoaded.
 */
package ru.privelor.app.ui.discord

import android.content.Context

import ru.privelor.app.data.EmojiCatalog

internal fun ensureEmojiCatalogLoaded(context: Context) {
    EmojiCatalog.ensureLoaded(context)
}
