/*
 * Records one link URL with its message id and creation time.
 */
package ru.privelor.app.ui.telegram

internal data class TgInfoLink(
    val messageId: String,
    val url: String,
    val createdAt: Long,
)
