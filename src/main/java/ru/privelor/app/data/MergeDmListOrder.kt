/*
 * Sorts direct messages by lastActivityAt descending, so the most recently active comes first.
 */
package ru.privelor.app.data

internal fun DiscordController.mergeDmListOrder(): Comparator<AuraDm> = compareByDescending { it.lastActivityAt }
