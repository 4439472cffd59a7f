package ru.privelor.app.ui.telegram

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.privelor.app.data.AuraUser
import ru.privelor.app.data.DiscordController

/**
 * Sets uploadingPhoto for the whole call and clears it on both return paths. A null me saves empty
 * nick and bio.
 */
internal suspend fun uploadProfileAvatar(
    context: Context,
    controller: DiscordController,
    me: AuraUser?,
    uploadingPhoto: MutableState<Boolean>,
    uri: Uri,
) {
    uploadingPhoto.value = true
    // The file is read on the IO dispatcher. Empty means the URI could not be turned into a data
    // URL.
    val dataUrl = withContext(Dispatchers.IO, AvatarDataUrlLoader(context, uri))
    if (dataUrl.isEmpty()) {
        uploadingPhoto.value = false
        Toast.makeText(context, "Не удалось прочитать файл", Toast.LENGTH_SHORT).show()
        return
    }
    // Keeps nick and bio, replaces the avatar; returns an error message or null on success.
    val err = controller.saveUserSettings(
        me?.nick ?: "",
        me?.bio ?: "",
        dataUrl,
        null,
        false,
    )
    uploadingPhoto.value = false
    Toast.makeText(context, err ?: "Аватар обновлён", Toast.LENGTH_SHORT).show()
}
