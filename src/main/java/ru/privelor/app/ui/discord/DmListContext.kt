/*
 * Separates a one-to-one DM, which also carries the friend's id and nick, from a group DM.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraDm

sealed class DmListContext {
    data class Friend(
        val dm: AuraDm,
        val friendId: String,
        val friendNick: String,
    ) : DmListContext()

    data class Group(val dm: AuraDm) : DmListContext()
}
