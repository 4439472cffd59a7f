package ru.privelor.app.ui.discord

/** Вкладки панели информации группы. */
internal enum class GroupInfoTab { Members, Media, Audio, Pins }
