/*
 * Finishes signup from the entered nick. It checks the nick and saves profile settings, then
 * either completes locally or registers with the server using the email token. On server success
 * the returned account fields overwrite prefs and all invite state is cleared. Every path clears
 * busy and either routes to Chat or sets an error message.
 */
package ru.privelor.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.privelor.app.data.AuraApi
import ru.privelor.app.data.AuraPrefs

internal suspend fun submitRegistration(
    prefs: AuraPrefs,
    iface: String,
    nick: MutableState<String>,
    busy: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    emailToken: MutableState<String?>,
    activeInviteToken: MutableState<String>,
    inviteStatus: MutableState<String>,
    inviteInfo: MutableState<AuraApi.AccountInviteInfo?>,
    email: MutableState<String>,
    route: MutableState<AuraRoute>,
) {
    // A blank entry falls back to the saved nick, and the result is cut to 24 characters; " a "
    // trims to "a" and fails the two-character minimum.
    val cleanedNick = nick.value.trim().ifBlank { prefs.nick.orEmpty() }.take(24)
    if (cleanedNick.length < 2) {
        busy.value = false
        errorMessage.value = AuraApi.authErrorText("nick_required")
        return
    }
    nick.value = cleanedNick
    prefs.nick = cleanedNick
    prefs.preferredInterface = iface
    val token = emailToken.value
    // With no email token, no server call is made: the account is marked registered locally, and
    // the old email is kept if the field is blank.
    if (token.isNullOrBlank()) {
        prefs.email = email.value.ifBlank { null } ?: prefs.email
        prefs.isRegistered = true
        busy.value = false
        route.value = AuraRoute.Chat
        return
    }
    // The network call runs on the IO dispatcher, and the state updates below run back on the
    // caller's context.
    when (val result = withContext(Dispatchers.IO) {
        registerAccount(token, cleanedNick, prefs, iface, activeInviteToken)
    }) {
        is AuraApi.RegisterResult.Err -> {
            busy.value = false
            errorMessage.value = AuraApi.authErrorText(result.code)
            return
        }
        is AuraApi.RegisterResult.Ok -> {
            prefs.deviceId = result.account.deviceId
            prefs.nick = result.account.nick
            prefs.email = result.account.email
            prefs.avatarUri = result.account.avatarUrl ?: prefs.avatarUri
            prefs.inviteAuthToken = result.inviteAuthToken
            prefs.preferredInterface = result.account.preferredInterface ?: iface
            prefs.isRegistered = true
            activeInviteToken.value = ""
            prefs.pendingAccountInviteToken = null
            inviteStatus.value = "missing"
            inviteInfo.value = null
            emailToken.value = null
            busy.value = false
            route.value = AuraRoute.Chat
        }
    }
}
