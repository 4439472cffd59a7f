/*
 * Downloads an update APK while forwarding progress, and returns null instead of throwing if the
 * download fails.
 */
package ru.privelor.app.ui

import android.content.Context
import java.io.File
import ru.privelor.app.data.AppUpdate
import ru.privelor.app.data.AppUpdateInfo

fun downloadUpdateFile(
    ctx: Context,
    offer: AppUpdateInfo,
    setProgress: (Float) -> Unit,
): File? =
    runCatching {
        AppUpdate.downloadApk(ctx, offer) { pct -> setProgress(pct) }
    }.getOrNull()
