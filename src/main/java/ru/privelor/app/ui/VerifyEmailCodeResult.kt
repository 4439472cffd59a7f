/*
 * Verifies the entered digits for the normalized address with this device's id; as in the request
 * step, a blank invite token is sent as null.
 */
package ru.privelor.app.ui

import androidx.compose.runtime.MutableState
import ru.privelor.app.data.AuraApi
import ru.privelor.app.data.AuraPrefs

fun verifyEmailCodeResult(
    normalized: String,
    digits: String,
    prefs: AuraPrefs,
    activeInviteToken: MutableState<String>,
): AuraApi.VerifyCodeResult =
    AuraApi.verifyEmailCode(
        normalized,
        digits,
        prefs.deviceId,
        activeInviteToken.value.takeIf { it.isNotBlank() },
    )
