/*
 * Uses the same ascending createdAt order, so earlier messages sort first.
 */
package ru.privelor.app.data

internal fun DiscordController.keepPendingUploadsOrder(): Comparator<AuraMessage> = compareBy { it.createdAt }
