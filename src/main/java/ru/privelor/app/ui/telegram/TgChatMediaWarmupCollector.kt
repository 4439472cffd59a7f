/*
 * Each emitted row index triggers media warmup for the message rows in the 40 rows before that
 * index. The row list is read at the moment of emit. Non-message rows are skipped, and nothing is
 * warmed when the window holds no messages.
 */
package ru.privelor.app.ui.telegram

import android.content.Context
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import ru.privelor.app.data.AuraMessage

/** Прогревает медиа сообщений из последних 40 строк перед полученным индексом. */
internal class TgChatMediaWarmupCollector(
    private val context: Context,
    private val latestRows: State<List<TgChatRow>>,
) : FlowCollector<Int> {
    override suspend fun emit(i: Int) {
        val rows = latestRows.value
        if (i <= 0 || rows.isEmpty()) return
        // For example, i=50 with 30 rows gives from=10 and toIdx=30, so rows 10 to 29 are scanned.
        val from = (i - 40).coerceAtLeast(0)
        val toIdx = i.coerceAtMost(rows.size)
        if (from >= toIdx) return
        val msgs = ArrayList<AuraMessage>(toIdx - from)
        for (k in from until toIdx) {
            (rows[k] as? TgChatRow.Msg)?.let { msgs.add(it.msg) }
        }
        if (msgs.isNotEmpty()) warmTelegramChatMedia(context, msgs)
    }
}
