/*
 * Runs persistCache after an open and returns whatever it returns.
 */
package ru.privelor.app.data

internal suspend fun DiscordController.persistCacheAfterOpen() = persistCache()
