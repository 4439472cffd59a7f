package ru.privelor.app.ui.discord

/** Home screen modes: Messages and Friends. */
internal enum class HomeMode { Messages, Friends }
