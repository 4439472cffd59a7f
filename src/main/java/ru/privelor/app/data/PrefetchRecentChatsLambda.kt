/*
 * Merges prefetched chat previews into the DM list and folds last-seen times into
 * lastSeenByUserId, all inside one atomic update of the controller state. DMs are patched one by
 * one, re-sorted newest first, and then scanned together with the prefetch map and the raw
 * last-seen hits to build the merged last-seen map. The disk cache is written only after the
 * update, and only if some preview was actually patched.
 */
package ru.privelor.app.data

import kotlinx.coroutines.flow.update

/** Applies prefetched chat previews and last-seen hits to the DM list in the UI state. */
internal class PrefetchRecentChatsLambda(
    private val controller: DiscordController,
    private val previewByChannel: LinkedHashMap<String, DiscordController.PrefetchChatPreview>,
    private val lastSeenHits: LinkedHashMap<String, Long>,
) {
    suspend fun run() {
        val previews = previewByChannel
        val seenHits = lastSeenHits
        var patchedPrefetch = false
        controller._state.update { cur ->
            val dms =
                cur.dms.map { dm ->
                    val ch = dm.channelId ?: return@map dm
                    val prefetch = previews[ch] ?: return@map dm
                    // The prefetch counts as older when the existing preview is non-blank and the
                    // prefetch is not newer. An equal timestamp with different text still patches:
                    // for a DM at 100 saying "hi" and a prefetch at 100 saying "hey", apiOlder is
                    // false.
                    val apiOlder =
                        dm.lastPreview.isNotBlank() &&
                            prefetch.activityAt <= dm.lastActivityAt &&
                            (prefetch.activityAt < dm.lastActivityAt || prefetch.preview == dm.lastPreview)
                    if (apiOlder) return@map dm
                    patchedPrefetch = true
                    dm.copy(
                        lastPreview = prefetch.preview,
                        lastPreviewBody = prefetch.body.ifBlank { dm.lastPreviewBody },
                        lastPreviewAuthorId = prefetch.authorId ?: dm.lastPreviewAuthorId,
                        lastActivityAt = prefetch.activityAt.coerceAtLeast(dm.lastActivityAt),
                    )
                }
            val sortedDms = dms.sortedByDescending { it.lastActivityAt }
            val meId = cur.me?.id
            val mergedSeen = cur.lastSeenByUserId.toMutableMap()
            sortedDms.forEach { dm ->
                if (dm.isGroupChat || dm.isOfficial) return@forEach
                val peer = controller.dmPeerId(dm, meId) ?: return@forEach
                // A DM's activity time is taken as the peer's last-seen only when the peer wrote
                // the last preview, so the user's own messages do not count.
                if (!sameAuraUserId(dm.lastPreviewAuthorId, peer)) return@forEach
                controller.mergeLastSeenInto(
                    mergedSeen,
                    peer,
                    dm.lastActivityAt,
                    meId,
                )
            }
            previews.values.forEach { p ->
                controller.mergeLastSeenInto(mergedSeen, p.authorId, p.activityAt, meId)
            }
            seenHits.forEach { (uid, hit) ->
                controller.mergeLastSeenInto(mergedSeen, uid, hit, meId)
            }
            // Returning cur itself when nothing changed leaves the state untouched and emits
            // nothing new.
            if (!patchedPrefetch && mergedSeen == cur.lastSeenByUserId) cur
            else cur.copy(
                dms = if (patchedPrefetch) sortedDms else cur.dms,
                lastSeenByUserId = mergedSeen,
            )
        }
        if (patchedPrefetch) controller.persistCache()
    }
}
