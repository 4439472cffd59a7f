/*
 * Stores a crop selection as fractions of the displayed image bounds and converts it to screen
 * coordinates within imageRect.
 */
package ru.privelor.app.ui.discord

import androidx.compose.ui.geometry.Rect

internal class CropLive {
    var left = 0f
    var top = 0f
    var right = 1f
    var bottom = 1f
    var imageRect: Rect = Rect.Zero
    var minPx = 56f

    /** Переводит доли left/top/right/bottom в координаты внутри imageRect; для пустого imageRect — Rect.Zero. */
    fun screenRect(): Rect {
        val ir = imageRect
        val w = ir.right - ir.left
        val h = ir.bottom - ir.top
        if (w <= 0f || h <= 0f) return Rect.Zero
        // Example: imageRect (10, 20, 110, 220) and left 0.25 give x = 10 + 0.25 × 100 = 35.
        return Rect(
            ir.left + left * w,
            ir.top + top * h,
            ir.left + right * w,
            ir.top + bottom * h,
        )
    }
}
