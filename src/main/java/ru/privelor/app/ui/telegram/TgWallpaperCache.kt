/*
 * Keeps two decoded wallpaper bitmaps in process-wide volatile fields and fills each one on
 * preload or on first request. Later requests reuse the stored bitmap.
 */
package ru.privelor.app.ui.telegram

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap

object TgWallpaperCache {
    @Volatile
    var pattern: ImageBitmap? = null

    @Volatile
    var classic: ImageBitmap? = null

    fun preload(context: Context) {
        val app = context.applicationContext
        if (pattern == null) pattern = decodePatternWallpaper(app)
        if (classic == null) classic = decodeClassicWallpaperTile(app)
    }

    /**
     * Returns the cached bitmap, or else decodes and stores it. If decoding gives null, null is
     * stored, so the next call tries decoding again.
     */
    fun patternBitmap(context: Context): ImageBitmap? =
        pattern ?: decodePatternWallpaper(context.applicationContext).also { pattern = it }

    fun classicTile(context: Context): ImageBitmap? =
        classic ?: decodeClassicWallpaperTile(context.applicationContext).also { classic = it }
}
