/*
 * Describes a DM peer; omitted fields default to a null id, "offline" presence and online false.
 */
package ru.privelor.app.ui.discord

data class DmPeer(
    val nick: String,
    val avatarUrl: String?,
    val id: String? = null,
    val presence: String = "offline",
    val online: Boolean = false,
)
