/*
 * Collects tab indices from a flow and turns them into the selected TgTab. Whenever the tab
 * actually changes, it resets the settings and left-search UI state held in Compose MutableState.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

import ru.privelor.app.data.DiscordController
import ru.privelor.app.ui.discord.SettingsDetail

internal class TabIndexCollector(
    private val controller: DiscordController,
    private val tgTabState: MutableState<TgTab>,
    private val settingsDetailOpenState: MutableState<Boolean>,
    private val settingsInitialDetailState: MutableState<SettingsDetail?>,
    private val leftSearchOpenState: MutableState<Boolean>,
    private val searchQueryState: MutableState<String>,
    private val leftSearchTabState: MutableState<String>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // An index outside TgTab.entries, such as -1, is dropped without touching any state.
        val target = TgTab.entries.getOrNull(value) ?: return
        // Re-emitting the current tab keeps the open settings and search intact; on a change the
        // resets run first and the tab is assigned last.
        if (tgTabState.value != target) {
            settingsDetailOpenState.value = false
            settingsInitialDetailState.value = null
            leftSearchOpenState.value = false
            searchQueryState.value = ""
            leftSearchTabState.value = "people"
            controller.clearTgLeftSearch()
            tgTabState.value = target
        }
    }
}
