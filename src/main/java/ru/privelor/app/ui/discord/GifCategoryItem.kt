/*
 * Renders one chip of the GIF category row for a list index. The chip counts as selected only when
 * its id matches the current category and the text query is blank, so typing a search clears the
 * highlight. On tap it runs a remembered GifCategoryClick, which writes the shared query, category
 * id and category query states.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import ru.privelor.app.data.AuraApi

internal class GifCategoryItem(
    private val items: List<AuraApi.GifCategory>,
    private val accent: Color,
    private val categoryIdState: MutableState<String>,
    private val queryState: MutableState<String>,
    private val categoryQueryState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the caller must pass an index within items.
        val item = items[index]
        run {
            val c = item
            // Категория активна, только если строка поиска пуста.
            GifCatChip(
                label = c.label,
                selected = (categoryIdState.value == c.id) &&
                    queryState.value.isBlank(),
                accent = accent,
                onClick = remember(c) {
                    // Keyed on the category, so the handler is rebuilt only when the item at this
                    // index changes; the states are read at tap time.
                    GifCategoryClick(
                        c,
                        queryState,
                        categoryIdState,
                        categoryQueryState
                    )
                }
            )
        }
    }
}
