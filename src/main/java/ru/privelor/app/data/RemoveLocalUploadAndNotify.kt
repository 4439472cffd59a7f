/*
 * Takes a failed upload's local message off the screen and shows msg as the error.
 */
package ru.privelor.app.data

import kotlinx.coroutines.flow.update

internal suspend fun DiscordController.removeLocalUploadAndNotify(
    localId: String,
    msg: String,
) {
    removeLocalUpload(localId)
    _state.update { it.copy(error = msg) }
}
