/*
 * Merges an opened channel's cached and server messages, drops deleted ids, and applies the result
 * to controller state on the main dispatcher. Deleted ids are collected from both the cache and
 * the current list before merging, so a message deleted in either place stays hidden. State is
 * changed only if the room is still the open one. The merged list is saved to the cache
 * afterwards, even when the room changed meanwhile.
 */
package ru.privelor.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Применяет данные открытого канала к UI: кэш + сервер + resolved DM.
 * Сообщения с удалёнными id ([isDeletedId]) в список не попадают.
 */
suspend fun DiscordController.loadChannelOpened(
    dmRaw: AuraDm?,
    incomingDms: List<AuraDm>?,
    roomId: String,
    serverMessages: List<AuraMessage>,
) {
    val dm = dmRaw?.let { materializeAvatars(it) }
    val resolvedDms = incomingDms?.map { materializeAvatars(it) }
    // Удалённые id берём и из кэша, и из текущего состояния.
    val cachedAtOpen = MessengerCache.loadMessages(prefs, roomId)
    seedDeletedIdsFromMessages(roomId, cachedAtOpen)
    seedDeletedIdsFromMessages(roomId, _state.value.messages)
    val merged =
        applyDeletedReplyMarkers(
            roomId,
            mergeMessages(cachedAtOpen, serverMessages)
                .filterNot { isDeletedId(roomId, it.id) },
        )
    rememberMessages(roomId, merged)

    withContext(Dispatchers.Main.immediate) {
        val applyRoomId = roomId
        val messages = merged
        val room = _state.value.room
        // If the user switched rooms during the background work, state is left alone, though the
        // merged list is still remembered and cached.
        if (room?.id != applyRoomId) return@withContext
        reconcileOutbox(messages, _state.value.me?.id)
        _state.update { s ->
            val meKey = s.me?.id
            val dmsNext =
                dmListPreviewFromMessages(messages, dm?.isGroupChat == true || s.chatIsGroup, meKey)
            // A missing or zero timestamp gives null, so lastActivityAt keeps its old value.
            val lastTs = messages.lastOrNull()?.createdAt?.takeIf { it > 0L }
            // Uses the full incoming DM list when given; otherwise puts dm first and drops its
            // older copy by id; with neither, keeps s.dms.
            val updatedDms = (resolvedDms ?: dm?.let { listOf(it) + s.dms.filter { d -> d.id != it.id } } ?: s.dms)
                .map { d ->
                    if (d.channelId != applyRoomId && d.id != dm?.id) return@map d
                    d.copy(
                        lastPreview = dmsNext.ifBlank { d.lastPreview },
                        lastActivityAt = if (lastTs != null) maxOf(lastTs, d.lastActivityAt) else d.lastActivityAt,
                    )
                }
                .sortedByDescending { it.lastActivityAt }
            // Последнее сообщение совпадает, а новая лента не длиннее текущей — оставляем текущую.
            val keepAppended =
                !messages.isEmpty() &&
                    s.messages.isNotEmpty() &&
                    s.messages.lastOrNull()?.id == messages.lastOrNull()?.id &&
                    s.messages.size >= messages.size
            // Example: the current list has 5 messages ending in X and the server has 4 ending in
            // X, so keepAppended holds and the 5 stay. An empty server result keeps the current
            // list with deleted-reply markers reapplied.
            val mergedMessages =
                when {
                    messages.isEmpty() -> applyDeletedReplyMarkers(roomId, s.messages)
                    s.messages.isEmpty() -> messages
                    keepAppended -> s.messages
                    else -> messages
                }
            val keepPendingUploads = keepPendingUploads(s.messages, mergedMessages)
            val withOutbox = stitchOutbox(applyRoomId, keepPendingUploads)
            releaseUnreadDividerWait(
                withResolvedUnreadDivider(
                    s.copy(
                        messages = withOutbox,
                        dms = updatedDms,
                        chatAvatarUrl =
                            if (s.chatOfficial) {
                                null
                            } else {
                                dm?.let { resolveDmAvatar(it, s.me?.id, s.friends) } ?: s.chatAvatarUrl
                            },
                        chatLoading = false,
                        chatRefreshing = false,
                    ),
                    applyRoomId,
                    keepPendingUploads,
                ),
            )
        }
        // The probe runs only once a signed-in user is known, and on IO so Main is not blocked.
        if (_state.value.me != null) scope.launch(Dispatchers.IO) { wakeJoinProbe() }
    }
    // An empty result is not saved, so an existing cache is never replaced by an empty list.
    if (merged.isNotEmpty()) {
        MessengerCache.saveMessages(prefs, roomId, merged)
    }
}
