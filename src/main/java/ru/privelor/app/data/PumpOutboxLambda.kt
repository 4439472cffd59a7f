/*
 * Runs one pass of the outbox pump, but only while the socket is open and the session is ready. It
 * reconciles pending sends against every message it knows of, stitches the outbox into the open
 * chat, and flushes. The pump-running flag is cleared on every exit, and a pass queued during the
 * run starts right away.
 */
package ru.privelor.app.data

import kotlinx.coroutines.flow.update

internal class PumpOutboxLambda(
    private val controller: DiscordController,
    private val cached: List<AuraMessage>,
) {
    suspend fun run() {
        try {
            if (!controller.socket.isOpen || !controller.sessionReady) return

            // Messages are gathered from the cache, the in-memory store under its lock, and the
            // current UI state.
            val snapshot = ArrayList<AuraMessage>().apply {
                addAll(cached)
                synchronized(controller.messagesMem) { controller.messagesMem.values.forEach { addAll(it) } }
                addAll(controller._state.value.messages)
            }.toList()  // снимок от параллельной мутации messagesMem
            controller.reconcileOutbox(snapshot, controller._state.value.me?.id)

            controller._state.value.room?.id?.let { rid ->
                if (rid.isNotBlank() && controller._state.value.pane == DiscordPane.Chat) {
                    controller._state.update { cur ->
                        if (cur.room?.id != rid) return@update cur
                        cur.copy(messages = controller.stitchOutbox(rid, cur.messages))
                    }
                }
            }
            controller.flushOutboxNow()
        } finally {
            // Освобождаем пайп, даже если поймали исключение/ранний return.
            synchronized(controller) {
                controller.outboxPumpRunning = false
                // A pump request that arrived while this pass ran is replayed here, so it is not
                // lost.
                if (controller.outboxPumpAgain) {
                    controller.outboxPumpAgain = false
                    controller.pumpOutbox()
                }
            }
        }
    }
}
