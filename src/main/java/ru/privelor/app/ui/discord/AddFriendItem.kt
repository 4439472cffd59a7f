/*
 * Draws one row of add-friend results: it picks the user at index, asks relationFor for that
 * user's label by id and nick, and hands the row two callbacks tied to that user.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.privelor.app.data.AuraUser

@Composable
internal fun LazyItemScope.AddFriendItem(
	items: List<AuraUser>,
	relationFor: (String, String?) -> String,
	onAddUser: (AuraUser) -> Unit,
	onAccept: (String) -> Unit,
	index: Int,
) {
	// index must be within items, or the list lookup throws.
	val user = items[index]
	AddFriendResultRow(user, relationFor(user.id, user.nick), (onAddUser@ {
		onAddUser(user)
	}), (onAccept@ {
		onAccept(user.id)
	}))
}
