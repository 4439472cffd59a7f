/*
 * Fetches the latest app update info, turning any thrown failure into null.
 */
package ru.privelor.app.ui

import ru.privelor.app.data.AppUpdate
import ru.privelor.app.data.AppUpdateInfo

internal suspend fun fetchLatestAppUpdate(): AppUpdateInfo? =
    runCatching { AppUpdate.fetchLatest() }.getOrNull()
