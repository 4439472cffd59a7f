package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraApi

/** Загрузка страницы ленты: поиск по запросу, иначе трендинг. */
internal suspend fun loadGifPage(q: String, nextPage: Int): Result<AuraApi.GifPage> =
    if (q.isBlank()) {
        // A blank or whitespace-only query falls back to the trending feed.
        AuraApi.gifTrending(nextPage)
    } else {
        AuraApi.gifSearch(q, nextPage)
    }
