/*
 * Clears cached storage on the IO dispatcher, drops the controller's local message caches,
 * publishes the post-clear breakdown and toasts the freed size.
 */
package ru.privelor.app.ui.discord

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.privelor.app.data.AuraCacheCleaner
import ru.privelor.app.data.AuraPrefs
import ru.privelor.app.data.DiscordController

internal suspend fun clearStorageCache(
    controller: DiscordController,
    context: Context,
    clearing: MutableState<Boolean>,
    prefs: AuraPrefs,
    breakdown: MutableState<AuraCacheCleaner.Breakdown?>,
) {
    // Raised before the IO work and lowered only after the new breakdown is stored.
    clearing.value = true
    val removed = withContext(Dispatchers.IO) {
        AuraCacheCleaner.clear(context, prefs)
    }
    controller.clearLocalMessageCaches()
    // Holds the sizes measured after clearing, not the freed amount.
    breakdown.value = removed.after
    clearing.value = false
    Toast.makeText(
        context,
        "Освобождено " + AuraCacheCleaner.formatSize(removed.freedBytes),
        Toast.LENGTH_SHORT,
    ).show()
}
