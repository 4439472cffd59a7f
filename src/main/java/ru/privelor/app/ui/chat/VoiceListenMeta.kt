/*
 * Pairs an author string with a sentAt timestamp as one immutable value.
 */
package ru.privelor.app.ui.chat

data class VoiceListenMeta(
    val author: String,
    val sentAt: Long,
)
