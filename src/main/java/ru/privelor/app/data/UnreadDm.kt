package ru.privelor.app.data

/** Unread messages of one chat, counted from the own read cursor. */
data class UnreadDm(
    val channelId: String,
    val count: Int,
)
