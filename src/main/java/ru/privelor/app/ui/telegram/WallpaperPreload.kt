/*
 * Starts TgWallpaperCache preloading with the given application context.
 */
package ru.privelor.app.ui.telegram

import android.content.Context

internal fun preloadWallpaper(appCtx: Context) {
    TgWallpaperCache.preload(appCtx)
}
