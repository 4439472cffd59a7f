/*
 * Holds a DM list context with an x/y point and row bounds.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.ui.geometry.Rect

import ru.privelor.app.ui.discord.DmListContext

internal data class TgDmPopup(
    val context: DmListContext,
    val x: Float,
    val y: Float,
    val rowBounds: Rect,
)
