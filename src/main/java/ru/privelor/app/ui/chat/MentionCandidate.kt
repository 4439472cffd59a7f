/*
 * One mention candidate; presence defaults to "offline", online to false.
 */
package ru.privelor.app.ui.chat

data class MentionCandidate(
    val id: String,
    val nick: String,
    val avatarUrl: String? = null,
    val presence: String = "offline",
    val online: Boolean = false
)
