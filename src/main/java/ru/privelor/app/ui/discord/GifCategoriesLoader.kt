package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraApi

/** Загрузка списка категорий GIF. */
internal suspend fun loadGifCategories(): Result<List<AuraApi.GifCategory>> =
    AuraApi.gifCategories()
