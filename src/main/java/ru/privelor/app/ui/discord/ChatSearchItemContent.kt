/*
 * Draws one chat search result at index with the query that the row is given, and selects the
 * message by its id on click.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.privelor.app.data.AuraMessage

@Composable
internal fun LazyItemScope.ChatSearchItemContent(
	results: List<AuraMessage>,
	normalizedQuery: String,
	avatarsByUserId: Map<String, String>,
	onSelectMessage: (String) -> Unit,
	index: Int,
) {
	val message = results[index]
	ChatSearchResultRow(
		message = message,
		normalizedQuery = normalizedQuery,
		avatarUrl = avatarsByUserId[message.userId] ?: message.avatarUrl,
		onClick = { onSelectMessage(message.id) },
	)
}
