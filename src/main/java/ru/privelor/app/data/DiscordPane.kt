/*
 * Which of the two panes the UI shows: the chat list or an open chat.
 */
package ru.privelor.app.data

enum class DiscordPane { Home, Chat }
