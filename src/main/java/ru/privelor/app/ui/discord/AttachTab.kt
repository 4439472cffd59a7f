/*
 * Four attachment tabs; declaration order sets ordinals, Photo 0 through Poll 3.
 */
package ru.privelor.app.ui.discord

internal enum class AttachTab {
    Photo,
    Gif,
    Audio,
    Poll
}
