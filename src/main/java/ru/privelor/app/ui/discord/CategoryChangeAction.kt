/*
 * Serves as a category tab's click handler: it selects that category, empties the search query and
 * preview, and, only for the "recent" category, reloads the recent list from prefs.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.MutableState

import ru.privelor.app.data.AuraEmojiCategory
import ru.privelor.app.data.AuraEmojiItem
import ru.privelor.app.data.AuraPrefs
import ru.privelor.app.data.EmojiRecentStore

internal class CategoryChangeAction(
    private val cat: AuraEmojiCategory,
    private val prefs: AuraPrefs,
    private val categoryId: MutableState<String>,
    private val query: MutableState<String>,
    private val preview: MutableState<AuraEmojiItem?>,
    private val recent: MutableState<List<AuraEmojiItem>>,
) : () -> Unit {
    override fun invoke() {
        categoryId.value = cat.id
        query.value = ""
        preview.value = null
        // Reload so picks saved since the last read show up.
        if (cat.id == "recent") recent.value = EmojiRecentStore.load(prefs)
    }
}
