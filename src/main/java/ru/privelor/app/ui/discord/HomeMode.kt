package ru.privelor.app.ui.discord

/** Home screen modes: Messages and Friends. */
private enum class HomeMode { Messages, Friends }
