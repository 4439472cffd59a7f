package ru.privelor.app.ui.discord

import android.content.Context
import android.view.TextureView
import android.view.View
import kotlin.ranges.coerceAtLeast

/**
 * TextureView, который ужимает измерение до [videoAspect] — аналог
 * `resizeMode = FIT` (letterbox внутри рамки). Сам View отдаёт нужный размер
 * лейауту, и соседние элементы упираются в реальный край видео.
 */
internal class FitVideoTextureView(context: Context) : TextureView(context) {
    var videoAspect: Float = 0f
        set(value) {
            // Same value returns early, so repeated updates cause no extra layout pass.
            if (field == value) return
            field = value
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val outerW = View.MeasureSpec.getSize(widthMeasureSpec)
        val outerH = View.MeasureSpec.getSize(heightMeasureSpec)
        val ar = videoAspect
        // Aspect at or below 0.01 (including the default 0) or an empty spec takes the full outer
        // size.
        if (ar <= 0.01f || outerW <= 0 || outerH <= 0) {
            setMeasuredDimension(outerW, outerH)
            return
        }
        // FIT: помещаем кадр целиком, letterbox — внутри рамки
        val outerAr = outerW / outerH.toFloat()
        // Example: outer 1000x1000, aspect 16/9 is about 1.78 > 1, giving 1000x562.
        val (w, h) = if (ar > outerAr) {
            outerW to (outerW / ar).toInt().coerceAtLeast(1)
        } else {
            (outerH * ar).toInt().coerceAtLeast(1) to outerH
        }
        setMeasuredDimension(w, h)
    }
}
