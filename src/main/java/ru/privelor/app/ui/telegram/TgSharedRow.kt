/*
 * Holds one shared item's message id, its kind, and its display title and subtitle.
 */
package ru.privelor.app.ui.telegram

internal data class TgSharedRow(
    val messageId: String,
    val kind: TgSharedKind,
    val title: String,
    val subtitle: String,
)
