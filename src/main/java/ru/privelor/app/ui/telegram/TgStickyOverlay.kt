package ru.privelor.app.ui.telegram

/** Дата плавающего оверлея. */
internal data class TgStickyOverlay(
    val dayKey: String,
    val dayTs: Long,
    val pushY: Float,
    val hideHeaderIndex: Int,
    val hideInFlow: Boolean,
)
