package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraApi

/** Загрузка списка категорий GIF. */
private suspend fun loadGifCategories(): Result<List<AuraApi.GifCategory>> =
    AuraApi.gifCategories()
