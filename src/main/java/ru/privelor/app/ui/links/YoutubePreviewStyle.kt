package ru.privelor.app.ui.links

/** Стиль превью YouTube: под Telegram или под Discord. */
internal enum class YoutubePreviewStyle { Telegram, Discord }
