/*
 * Sets the current user's avatarUrl to the remote value, keeping the old one when the remote value
 * is null.
 */
package ru.privelor.app.data

import kotlinx.coroutines.flow.update

internal class SaveUserSettingsRemoteLambda(
    private val controller: DiscordController,
    private val remote: String?,
) {
    suspend fun run() {
        controller._state.update { cur: DiscordUiState ->
            cur.copy(
                me = cur.me?.copy(
                    avatarUrl = if (remote != null) remote else cur.me?.avatarUrl,
                ),
            )
        }
    }
}
