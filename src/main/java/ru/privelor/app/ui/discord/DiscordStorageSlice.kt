/*
 * Pairs a labelled byte count with the colour used to draw it.
 */
package ru.privelor.app.ui.discord

import androidx.compose.ui.graphics.Color

internal data class DiscordStorageSlice(
    val label: String,
    val bytes: Long,
    val color: Color,
)
