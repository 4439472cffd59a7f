package ru.privelor.app.ui.discord

import androidx.compose.runtime.MutableState
import ru.privelor.app.data.AuraApi

/** Тап по категории: сбрасывает текстовый поиск и переключает ленту на категорию. */
internal class GifCategoryClick(
    private val category: AuraApi.GifCategory,
    private val queryState: MutableState<String>,
    private val categoryIdState: MutableState<String>,
    private val categoryQueryState: MutableState<String>,
) : () -> Unit {
    /** Ставит категорию, очищая текстовый поиск. */
    override fun invoke() {
        // Clearing the query matters, because a category chip counts as active only while the
        // search text is blank.
        queryState.value = ""
        categoryIdState.value = category.id
        categoryQueryState.value = category.query
    }
}
