/*
 * The last 16 messages are copied once, then media warmup and link preview warmup run as two child
 * coroutines. warm suspends until both finish.
 */
package ru.privelor.app.ui.telegram

import android.content.Context
import androidx.compose.runtime.State
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import ru.privelor.app.data.AuraMessage

/** Прогревает медиа и превью ссылок для последних 16 сообщений; оба прогрева идут параллельно. */
internal class TgChatMediaWarmupTask(
    private val latestMessages: State<List<AuraMessage>>,
    private val context: Context,
) {
    suspend fun warm(): Job {
        val slice = latestMessages.value.takeLast(16)
        // coroutineScope returns its last expression, which is the link-preview Job, and that Job
        // has already completed by the time warm returns.
        return coroutineScope {
            launch { warmTgChatMedia(context, slice) }
            launch { warmTelegramLinkPreviews(slice) }
        }
    }
}
