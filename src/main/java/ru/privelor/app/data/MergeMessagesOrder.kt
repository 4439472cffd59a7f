/*
 * Compares messages by createdAt, so a merged list sorts oldest to newest.
 */
package ru.privelor.app.data

internal fun DiscordController.mergeMessagesOrder(): Comparator<AuraMessage> = compareBy { it.createdAt }
