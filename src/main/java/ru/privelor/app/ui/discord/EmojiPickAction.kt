/*
 * Handles a tap on an emoji: it previews the item, saves it as recent, marks that recent entries
 * exist, reloads the shown list when the "recent" category is active, then calls onPick.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.MutableState

import ru.privelor.app.data.AuraEmojiItem
import ru.privelor.app.data.AuraPrefs
import ru.privelor.app.data.EmojiRecentStore

internal class EmojiPickAction(
    private val item: AuraEmojiItem,
    private val prefs: AuraPrefs,
    private val activeId: String,
    private val onPick: (AuraEmojiItem) -> Unit,
    private val preview: MutableState<AuraEmojiItem?>,
    private val hasRecent: MutableState<Boolean>,
    private val recent: MutableState<List<AuraEmojiItem>>,
) : () -> Unit {
    override fun invoke() {
        preview.value = item
        EmojiRecentStore.save(prefs, item)
        // Skips the state write when the flag is already true.
        if (!hasRecent.value) hasRecent.value = true
        if (activeId == "recent") recent.value = EmojiRecentStore.load(prefs)
        onPick(item)
    }
}
