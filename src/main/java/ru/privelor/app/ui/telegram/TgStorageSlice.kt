/*
 * Holds one labelled portion of storage: its size in bytes and the colour used to draw it.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.ui.graphics.Color

internal data class TgStorageSlice(
    val label: String,
    val bytes: Long,
    val color: Color,
)
