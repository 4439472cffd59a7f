/*
 * Stores the returned banner color on the current user. The cast requires an Ok result, and a null
 * user stays null.
 */
package ru.privelor.app.data

import kotlinx.coroutines.flow.update

internal class SaveUserSettingsBannerLambda(
    private val controller: DiscordController,
    private val result: AuraApi.BannerResult,
) {
    suspend fun run() {
        controller._state.update { cur ->
            cur.copy(me = cur.me?.copy(bannerColor = (result as AuraApi.BannerResult.Ok).bannerColor))
        }
    }
}
