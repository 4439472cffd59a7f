/*
 * Computes the storage breakdown for the given prefs on the IO dispatcher and returns it to the
 * suspended caller.
 */
package ru.privelor.app.ui.telegram

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.privelor.app.data.AuraCacheCleaner
import ru.privelor.app.data.AuraPrefs

internal suspend fun measureStorage(
    context: Context,
    prefs: AuraPrefs,
): AuraCacheCleaner.Breakdown =
    withContext(Dispatchers.IO) { AuraCacheCleaner.measure(context, prefs) }
