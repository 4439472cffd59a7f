/*
 * Compares messages by createdAt ascending, so sorting puts the oldest first.
 */
package ru.privelor.app.data

internal fun DiscordController.handleEventOrder(): Comparator<AuraMessage> = compareBy { it.createdAt }
