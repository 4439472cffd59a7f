/*
 * Lists the categories a shared item can have, such as file or voice.
 */
package ru.privelor.app.ui.telegram

internal enum class TgSharedKind { File, Link, Music, Voice }
