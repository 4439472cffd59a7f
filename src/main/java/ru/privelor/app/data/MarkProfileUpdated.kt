/*
 * Shows the profile-saved notice once saveUserSettings has finished.
 */
package ru.privelor.app.data

import kotlinx.coroutines.flow.update

internal suspend fun DiscordController.markProfileUpdated() {
    _state.update { it.copy(notice = "Профиль обновлён") }
}
