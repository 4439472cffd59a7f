package ru.privelor.app.ui.discord

/** Вкладки панели информации группы. */
private enum class GroupInfoTab { Members, Media, Audio, Pins }
