/*
 * Draws the outgoing-request row at a given index. It reads the user from items and passes
 * RequestRow false, two remembered objects and a cancel action bound to that user's id.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.privelor.app.data.AuraUser

class FriendsBodyOutgoingItem(
    private val items: List<AuraUser>,
    private val onCancel: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]
        val function = remember {
            FriendsBodyNoOpFirst
        }
        val function2 = remember {
            FriendsBodyNoOpSecond
        }
        // Keyed on the callback and user, so cancelling always targets the user currently at this
        // index.
        val function3 = remember(onCancel, user) {
            FriendsBodyCancelAction(onCancel, user)
        }

        RequestRow(user, false, function, function2, function3)
    }
}
