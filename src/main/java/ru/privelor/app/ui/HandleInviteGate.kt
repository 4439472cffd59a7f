/*
 * When the UI state requires registration, stops the controller, clears the saved session and the
 * signup fields, and sends the user to the invite gate. The invite token comes from the argument,
 * or from the saved pending token when the argument is blank. It is stored back to prefs, and its
 * status starts as missing or checking.
 */
package ru.privelor.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.privelor.app.data.AuraApi
import ru.privelor.app.data.AuraPrefs
import ru.privelor.app.data.DiscordController
import ru.privelor.app.data.DiscordUiState

internal suspend fun handleInviteGate(
    accountInviteToken: String?,
    controller: DiscordController,
    prefs: AuraPrefs,
    uiState: State<DiscordUiState>,
    nick: MutableState<String>,
    email: MutableState<String>,
    code: MutableState<String>,
    awaitingCode: MutableState<Boolean>,
    emailToken: MutableState<String?>,
    activeInviteToken: MutableState<String>,
    inviteInfo: MutableState<AuraApi.AccountInviteInfo?>,
    inviteStatus: MutableState<String>,
    route: MutableState<AuraRoute>,
    inviteValidationNonce: MutableState<Int>,
) {
    if (!uiState.value.registrationRequired) return

    // A whitespace-only argument such as "  " trims to blank and falls back to the saved pending
    // token.
    val invite = accountInviteToken.orEmpty().trim().ifBlank {
        prefs.pendingAccountInviteToken.orEmpty()
    }
    controller.stop()
    prefs.clearSession()
    nick.value = ""
    email.value = ""
    code.value = ""
    awaitingCode.value = false
    emailToken.value = null
    activeInviteToken.value = invite
    prefs.pendingAccountInviteToken = invite.ifBlank { null }
    inviteInfo.value = null
    inviteStatus.value = if (invite.isBlank()) "missing" else "checking"
    route.value = AuraRoute.InviteGate
    // Incremented on every reset, so the value differs from any earlier run even when the token is
    // the same.
    inviteValidationNonce.value = inviteValidationNonce.value + 1
}
