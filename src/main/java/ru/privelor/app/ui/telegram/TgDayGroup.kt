/*
 * Holds one day's key, timestamp and list of messages.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.AuraMessage

internal data class TgDayGroup(
    val dayKey: String,
    val dayTs: Long,
    val messages: List<AuraMessage>,
)
