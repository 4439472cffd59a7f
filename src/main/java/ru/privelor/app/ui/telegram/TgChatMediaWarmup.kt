/*
 * Passes the context and tail messages on to warmTelegramChatMedia.
 */
package ru.privelor.app.ui.telegram

import android.content.Context
import ru.privelor.app.data.AuraMessage

internal suspend fun warmTgChatMedia(context: Context, tail: List<AuraMessage>) {
    warmTelegramChatMedia(context, tail)
}
