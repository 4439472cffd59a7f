/*
 * Draws the incoming-request row at a given index. It reads the user from items and passes
 * RequestRow true, an accept action and a reject action, each bound to that user's id, plus a
 * do-nothing action.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.privelor.app.data.AuraUser

class FriendsBodyIncomingItem(
    private val items: List<AuraUser>,
    private val onAccept: (String) -> Unit,
    private val onReject: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]
        // Keyed on the callback and user, so a changed user or callback yields a fresh action.
        val function = remember(onAccept, user) {
            FriendsBodyAcceptAction(onAccept, user)
        }
        val function2 = remember(onReject, user) {
            FriendsBodyRejectAction(onReject, user)
        }
        // The shared no-op object has no keys, so it is remembered once.
        val function3 = remember {
            FriendsBodyNoopAction
        }

        RequestRow(user, true, function, function2, function3)
    }
}
