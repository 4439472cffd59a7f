/*
 * Lists the three tabs: Chats, Settings and Profile.
 */
package ru.privelor.app.ui.telegram

internal enum class TgTab { Chats, Settings, Profile }
