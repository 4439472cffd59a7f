/*
 * Describes one forwarding destination room, with display text, optional avatar and user.
 */
package ru.privelor.app.ui.discord

data class ForwardTarget(
    val roomId: String,
    val title: String,
    val subtitle: String,
    val avatarUrl: String?,
    val userId: String?,
    val isGroup: Boolean,
)
