/*
 * Singleton callback that does nothing when invoked, for slots needing a lambda.
 */
package ru.privelor.app.ui.discord

internal object FriendsBodyNoOpSecond : () -> Unit {
    override fun invoke() {}
}
