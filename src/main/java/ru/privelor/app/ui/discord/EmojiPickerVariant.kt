package ru.privelor.app.ui.discord

/** Вариант пикера: Discord-классика или Telegram-режим. */
enum class EmojiPickerVariant { Discord, Telegram }
