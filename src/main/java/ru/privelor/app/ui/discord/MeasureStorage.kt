/*
 * Returns AuraCacheCleaner's storage breakdown for the given context and prefs, adding no
 * dispatcher switch.
 */
package ru.privelor.app.ui.discord

import android.content.Context
import ru.privelor.app.data.AuraCacheCleaner
import ru.privelor.app.data.AuraPrefs

internal suspend fun measureStorage(context: Context, prefs: AuraPrefs): AuraCacheCleaner.Breakdown {
    return AuraCacheCleaner.measure(context, prefs)
}
