/*
 * Clears the storage caches on the IO dispatcher, then the controller's local message caches. It
 * then publishes the post-clear breakdown and toasts the freed size. The clearing flag stays true
 * from start to finish, so the UI can show progress.
 */
package ru.privelor.app.ui.telegram

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.privelor.app.data.AuraCacheCleaner
import ru.privelor.app.data.AuraPrefs
import ru.privelor.app.data.DiscordController

internal suspend fun clearStorage(
    controller: DiscordController,
    context: Context,
    clearing: MutableState<Boolean>,
    prefs: AuraPrefs,
    breakdown: MutableState<AuraCacheCleaner.Breakdown>,
) {
    clearing.value = true
    val cleared = withContext(Dispatchers.IO) { AuraCacheCleaner.clear(context, prefs) }
    // Runs on the caller's dispatcher once the IO block has returned, after the storage clear.
    controller.clearLocalMessageCaches()
    breakdown.value = cleared.after
    clearing.value = false
    Toast.makeText(
        context,
        "Освобождено ${AuraCacheCleaner.formatSize(cleared.freedBytes)}",
        Toast.LENGTH_SHORT,
    ).show()
}
