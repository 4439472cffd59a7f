/*
 * Draws the friend-list row at a given index. It reads the user from items and hands FriendRow a
 * click action bound to that user.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.privelor.app.data.AuraUser

class FriendsBodyFriendItem(
    private val items: List<AuraUser>,
    private val onOpenFriend: (AuraUser) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]
        // The action is rebuilt only when the callback or the user at this index changes, so
        // recompositions keep the same instance.
        val function = remember(onOpenFriend, user) {
            FriendsBodyOpenFriendAction(onOpenFriend, user)
        }

        FriendRow(user, function)
    }
}
