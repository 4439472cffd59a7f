/*
 * Draws a chat background in Compose in one of two styles chosen by a string: "classic" tiles a
 * square bitmap rendered from an SVG asset over a dark violet base, and any other value crops a
 * JPEG asset to fill and darkens it with a black scrim. The composables get their bitmaps through
 * TgWallpaperCache, holding them with remember keyed on the context, and the decode functions at
 * the end load the assets. When a bitmap is null, only the solid base (plus the scrim in the
 * pattern style) is drawn.
 */
package ru.privelor.app.ui.telegram

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas as AndroidCanvas
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.caverock.androidsvg.SVG
import kotlin.math.ceil

@Composable
fun TelegramChatWallpaper(
    wallpaper: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Only the exact string "classic" selects the tiled style; an empty or unknown value falls
    // through to the photo pattern.
    if (wallpaper == "classic") {
        // Keyed on context, so the cache lookup runs again only when the context changes, not on
        // every recomposition.
        val tile = remember(context) { TgWallpaperCache.classicTile(context) }
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(Color(0xFF120F1C)),
            contentAlignment = Alignment.TopStart,
        ) {
            if (tile != null) {
                Canvas(Modifier.fillMaxSize()) {
                    // The repeated ImageShader tiles the bitmap at its own pixel size from the
                    // top-left corner, so a 480px tile covers a 1080px-wide screen in three
                    // columns, the last one clipped.
                    drawRect(
                        brush = ShaderBrush(
                            ImageShader(tile, TileMode.Repeated, TileMode.Repeated),
                        ),
                        alpha = 0.78f,
                    )
                }
            }
        }
    } else {
        val pattern = remember(context) { TgWallpaperCache.patternBitmap(context) }
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(Color(0xFF0A0A0A)),
            contentAlignment = Alignment.TopStart,
        ) {
            if (pattern != null) {
                Image(
                    bitmap = pattern,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Drawn after the image so it dims it, and kept even when the pattern is null so the
            // base stays uniformly dark.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.72f)),
            )
        }
    }
}

/** Preview variant: solid base plus a cached bitmap; the classic tile is drawn at a fixed scale. */
@Composable
fun TelegramWallpaperPreview(
    wallpaper: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    if (wallpaper == "classic") {
        val tile = remember(context) { TgWallpaperCache.classicTile(context) }
        Box(
            modifier = modifier.background(Color(0xFF120F1C)),
            contentAlignment = Alignment.TopStart,
        ) {
            if (tile != null) {
                Canvas(Modifier.fillMaxSize()) {
                    // The drawn tile size is the tile size times 140 divided by the preview's
                    // shorter side. A 480px tile in a 280×420 preview gives a scale of 2 and 240px
                    // tiles, so there are ceil(280/240)=2 columns and ceil(420/240)=2 rows.
                    val scale = size.minDimension / 140f
                    val drawW = (tile.width / scale).coerceAtLeast(1f)
                    val drawH = (tile.height / scale).coerceAtLeast(1f)
                    // The lower bounds keep at least one drawn pixel and one tile on each axis,
                    // even for a zero-sized canvas.
                    val cols = ceil(size.width / drawW).toInt().coerceAtLeast(1)
                    val rows = ceil(size.height / drawH).toInt().coerceAtLeast(1)
                    for (row in 0 until rows) {
                        for (col in 0 until cols) {
                            drawImage(
                                image = tile,
                                dstOffset = IntOffset(
                                    (col * drawW).toInt(),
                                    (row * drawH).toInt(),
                                ),
                                dstSize = IntSize(
                                    drawW.toInt(),
                                    drawH.toInt(),
                                ),
                                alpha = 0.78f,
                            )
                        }
                    }
                }
            }
        }
    } else {
        val pattern = remember(context) { TgWallpaperCache.patternBitmap(context) }
        Box(
            modifier = modifier.background(Color(0xFF0A0A0A)),
            contentAlignment = Alignment.TopStart,
        ) {
            if (pattern != null) {
                Image(
                    bitmap = pattern,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // At 0.68 this scrim is a little lighter than the 0.72 used in the full-screen
            // variant.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.68f)),
            )
        }
    }
}

/**
 * runCatching turns a missing asset or a read error into null, and decodeStream also yields null
 * for data it cannot decode.
 */
internal fun decodePatternWallpaper(context: android.content.Context): ImageBitmap? =
    runCatching {
        context.assets.open("tg-chat-wallpaper.jpg").use { stream ->
            BitmapFactory.decodeStream(stream)?.asImageBitmap()
        }
    }.getOrNull()

internal fun decodeClassicWallpaperTile(context: android.content.Context): ImageBitmap? =
    runCatching {
        val svg = SVG.getFromAsset(context.assets, "tg-chat-wallpaper.svg")
        val tileSize = 480
        val bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888)
        val canvas = AndroidCanvas(bitmap)
        // Filling the tile with the same colour as the composable's base keeps areas the SVG
        // leaves empty matching the surrounding background.
        canvas.drawColor(android.graphics.Color.parseColor("#120F1C"))
        // Setting both document dimensions makes the SVG render to exactly the 480×480 bitmap,
        // whatever size the file declares.
        svg.documentWidth = tileSize.toFloat()
        svg.documentHeight = tileSize.toFloat()
        svg.renderToCanvas(canvas)
        bitmap.asImageBitmap()
    }.getOrNull()
