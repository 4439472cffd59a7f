package ru.privelor.app.ui.discord

/** Режим панели: эмодзи или GIF. */
internal enum class TgEmojiDockMode { Emoji, Gif }
