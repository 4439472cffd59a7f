/*
 * Copies the nick and bio from an Ok profile result onto the current user. The cast throws for any
 * other result, and a null user leaves the state unchanged.
 */
package ru.privelor.app.data

import kotlinx.coroutines.flow.update

internal class SaveUserSettingsProfileLambda(
    private val controller: DiscordController,
    private val result: AuraApi.ProfileResult,
    private val avatar: String?,
) {
    suspend fun run() {
        controller._state.update { cur ->
            cur.copy(
                me = cur.me?.copy(
                    nick = (result as AuraApi.ProfileResult.Ok).nick,
                    bio = (result as AuraApi.ProfileResult.Ok).bio,
                    avatarUrl = if (avatar != null) avatar else cur.me!!.avatarUrl,
                ),
            )
        }
    }
}
