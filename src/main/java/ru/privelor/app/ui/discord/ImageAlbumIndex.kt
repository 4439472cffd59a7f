/*
 * Drops hidden messages from message lists and resolves a hidden message id to the head id of the
 * album holding it.
 */
package ru.privelor.app.ui.discord

data class ImageAlbumIndex(
    val albumsByHeadId: Map<String, List<ru.privelor.app.data.AuraMessage>>,
    val hiddenIds: Set<String>,
) {
    fun visibleReversed(messages: List<ru.privelor.app.data.AuraMessage>): List<ru.privelor.app.data.AuraMessage> =
        messages.filter { it.id !in hiddenIds }.asReversed()

    fun visibleMessageId(messageId: String): String {
        if (messageId.isBlank() || messageId !in hiddenIds) return messageId
        // A hidden id found in no album is returned unchanged.
        return albumsByHeadId.entries.firstOrNull { (_, items) ->
            items.any { it.id == messageId }
        }?.key ?: messageId
    }
}
