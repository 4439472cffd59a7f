/*
 * Requests an email code for the normalized address with this device's id; a blank invite token is
 * sent as null.
 */
package ru.privelor.app.ui

import androidx.compose.runtime.MutableState
import ru.privelor.app.data.AuraApi
import ru.privelor.app.data.AuraPrefs

fun requestEmailCodeResult(
    normalized: String,
    prefs: AuraPrefs,
    activeInviteToken: MutableState<String>,
): AuraApi.RequestCodeResult =
    AuraApi.requestEmailCode(
        normalized,
        prefs.deviceId,
        activeInviteToken.value.takeIf { it.isNotBlank() },
    )
