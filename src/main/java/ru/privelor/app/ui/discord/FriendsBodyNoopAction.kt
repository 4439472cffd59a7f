/*
 * A shared zero-argument function that does nothing when invoked.
 */
package ru.privelor.app.ui.discord

internal object FriendsBodyNoopAction : () -> Unit {
    override fun invoke() = Unit
}
