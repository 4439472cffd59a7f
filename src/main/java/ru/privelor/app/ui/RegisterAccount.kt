/*
 * Calls the registration API with the device id from prefs, sending the active invite token, or
 * null when it is blank.
 */
package ru.privelor.app.ui

import androidx.compose.runtime.MutableState

import ru.privelor.app.data.AuraApi
import ru.privelor.app.data.AuraPrefs

internal suspend fun registerAccount(
    token: String,
    cleanedNick: String,
    prefs: AuraPrefs,
    iface: String,
    activeInviteToken: MutableState<String>,
): AuraApi.RegisterResult {
    val inviteToken = activeInviteToken.value
    return AuraApi.register(
        token,
        cleanedNick,
        prefs.deviceId,
        iface,
        inviteToken.ifBlank { null },
    )
}
