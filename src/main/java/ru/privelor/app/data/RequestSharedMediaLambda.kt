/*
 * Adds cached messages to shared media only while the request is still the latest one. Both the
 * request id and the room id must still match.
 */
package ru.privelor.app.data

import kotlinx.coroutines.flow.update

/** Applies cached shared media if the request is still the current one. */
internal class RequestSharedMediaLambda(
    private val controller: DiscordController,
    private val requestId: String,
    private val id: String,
    private val cached: List<AuraMessage>,
) {
    suspend fun run() {
        // A newer request has replaced this one, so the cached result is dropped.
        if (controller.sharedMediaRequestId != requestId) return
        controller._state.update { cur ->
            if (cur.sharedMediaRoomId != id) return@update cur
            cur.copy(
                sharedMedia = absorbSharedMessages(cur.sharedMedia, cached),
            )
        }
    }
}
