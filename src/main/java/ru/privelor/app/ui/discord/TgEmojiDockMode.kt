package ru.privelor.app.ui.discord

/** Режим панели: эмодзи или GIF. */
private enum class TgEmojiDockMode { Emoji, Gif }
