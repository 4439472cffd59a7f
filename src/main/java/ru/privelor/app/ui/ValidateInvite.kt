/*
 * Passes an account invite token unchanged to the API's validation call.
 */
package ru.privelor.app.ui

import ru.privelor.app.data.AuraApi

internal suspend fun validateInvite(
    token: String,
): AuraApi.ValidateInviteResult = AuraApi.validateAccountInvite(token)
