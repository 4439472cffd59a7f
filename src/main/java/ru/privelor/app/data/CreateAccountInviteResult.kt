/*
 * Requests an account invite with this device id; a missing token is sent as empty.
 */
package ru.privelor.app.data

internal suspend fun DiscordController.createAccountInviteResult(): AuraApi.CreateInviteResult {
    return AuraApi.createAccountInvite(prefs.deviceId, prefs.inviteAuthToken.orEmpty())
}
