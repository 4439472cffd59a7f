package ru.privelor.app.ui.telegram

/**
 * Pairs a url with its source messageId and createdAt timestamp.
 */
private data class TgInfoLink(
    val messageId: String,
    val url: String,
    val createdAt: Long,
)
