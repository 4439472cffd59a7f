/*
 * Composer activity of one user in a room; kind defaults to "typing".
 */
package ru.privelor.app.data

data class RoomComposerActivity(
    val userId: String,
    val nick: String,
    val kind: String = "typing",
)
