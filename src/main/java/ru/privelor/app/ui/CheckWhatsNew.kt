/*
 * Once connected, refreshes the what's-new catalog and shows the splash only if it is enabled and
 * the latest reveal id is unseen.
 */
package ru.privelor.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.privelor.app.data.AuraPrefs
import ru.privelor.app.data.ConnState
import ru.privelor.app.data.DiscordUiState
import ru.privelor.app.ui.chat.WhatsNewCatalog

suspend fun checkWhatsNew(
    prefs: AuraPrefs,
    uiState: State<DiscordUiState>,
    showWhatsNew: MutableState<Boolean>,
) {
    // Without a connection, showWhatsNew keeps its previous value.
    if (uiState.value.conn != ConnState.Connected) return
    WhatsNewCatalog.refresh()
    WhatsNewCatalog.hydrateSeen(prefs)
    showWhatsNew.value = prefs.whatsNewSplashEnabled &&
        prefs.whatsNewSeenVersion != WhatsNewCatalog.latest.revealId
}
