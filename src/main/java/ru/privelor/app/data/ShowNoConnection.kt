/*
 * Shows the no-connection error; roomFrame calls it when a frame cannot be sent.
 */
package ru.privelor.app.data

import kotlinx.coroutines.flow.update

internal suspend fun DiscordController.showNoConnection() {
    _state.update {
        it.copy(
                error = "Нет связи с сервером",
            )
    }
}
