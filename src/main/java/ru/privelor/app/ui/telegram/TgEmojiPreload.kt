package ru.privelor.app.ui.telegram

import android.content.Context
import ru.privelor.app.data.EmojiCatalog

/** Загружает каталог эмодзи. */
suspend fun ensureEmojiLoaded(context: Context) = EmojiCatalog.ensureLoaded(context)
