/*
 * Keeps the current "What's new" payload as Compose-observable state, which starts as a built-in
 * fallback and is swapped for server data whenever refresh gets a non-null answer. Alongside it,
 * it tracks which notice id the user has already seen. hydrateSeen loads that id from prefs,
 * hasUnseenNotice compares it with the current notice, and markNoticeSeen stores it again.
 * fromRemote turns the server response into a payload and fills every blank text field with a
 * local default.
 */
package ru.privelor.app.ui.chat

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.privelor.app.data.AuraApi
import ru.privelor.app.data.AuraPrefs

/** Что нового — нейтрально, пока не пришло с сервера */
object WhatsNewCatalog {
    /**
     * Only refresh replaces this, and currentNoticeId reads it, so the seen checks always follow
     * whichever payload is current.
     */
    var latest by mutableStateOf(fallback())
        private set

    /** Экран «Что нового» уже открывали на этом устройстве */
    var seenNoticeId by mutableStateOf<String?>(null)
        /**
         * Stays null until hydrateSeen or markNoticeSeen sets it.
         */
        private set

    fun fallback(): WhatsNewPayload = WhatsNewPayload(
        version = "3",
        versionLabel = "v3",
        fromVersion = "2.3.15",
        revealId = AuraWhatsNewRevealId,
        noticeId = AuraWhatsNewRevealId,
        title = "Большое обновление",
        subtitle = "Что уже сделали - простыми словами. Нажми карточку подробнее. Метка: телефон, ПК или и там и там.",
        highlights = AuraWhatsNewItems,
        cards = auraUpdateIdeas,
        fromNetwork = false,
    )

    /**
     * A blank noticeId falls back to revealId. For example, noticeId "" with revealId "v3" gives
     * "v3".
     */
    fun currentNoticeId(): String = latest.noticeId.ifBlank { latest.revealId }

    fun hasUnseenNotice(overlaySeen: String? = null): Boolean {
        val notice = currentNoticeId()
        if (notice.isBlank()) return false
        // Once any seen id is recorded, a different current notice counts as unseen, and the old
        // overlay mark is ignored.
        if (seenNoticeId == notice) return false
        if (!seenNoticeId.isNullOrBlank()) return true
        // Старая отметка оверлея засчитывается только для текущего reveal
        if (notice == latest.revealId) {
            val oldOverlay = overlaySeen
            if (!oldOverlay.isNullOrBlank() && oldOverlay == notice) return false
        }
        return true
    }

    /**
     * Call this before hasUnseenNotice. A stored notice id wins. Otherwise the legacy seen version
     * is carried over only if it matches the current reveal, and it is written to the new key so
     * this check never has to run again.
     */
    fun hydrateSeen(prefs: AuraPrefs) {
        val fromPrefs = prefs.whatsNewNoticeSeen
        if (!fromPrefs.isNullOrBlank()) {
            seenNoticeId = fromPrefs
            return
        }
        val shown = currentNoticeId()
        val oldSeenVersion = prefs.whatsNewSeenVersion
        if (!oldSeenVersion.isNullOrBlank() &&
            oldSeenVersion == latest.revealId &&
            shown == latest.revealId
        ) {
            seenNoticeId = shown
            prefs.whatsNewNoticeSeen = shown
        }
    }

    fun markNoticeSeen(prefs: AuraPrefs) {
        val shown = currentNoticeId()
        // A blank id is never saved, so an empty payload cannot mark itself as seen.
        if (shown.isBlank()) return
        prefs.whatsNewNoticeSeen = shown
        seenNoticeId = shown
    }

    fun fromRemote(remote: AuraApi.WhatsNewRemote): WhatsNewPayload {
        // With no server highlights, it uses up to 8 card titles that are not blank.
        val highlights = remote.highlights.ifEmpty {
            remote.cards.map { it.title }.filter { it.isNotBlank() }.take(8)
        }
        val remotePlannedItems = remote.plannedCards.mapIndexed { i, c -> toIdea(c, i) }
        return WhatsNewPayload(
            version = remote.version,
            versionLabel = remote.versionLabel,
            fromVersion = remote.fromVersion.ifBlank { "2.3.15" },
            revealId = remote.revealId.ifBlank { remote.version },
            noticeId = remote.noticeId.ifBlank { remote.revealId.ifBlank { remote.version } },
            title = remote.title.ifBlank { "Обновление" },
            subtitle = remote.subtitle.ifBlank {
                "Что уже сделали - простыми словами. Нажми карточку подробнее."
            },
            highlights = highlights,
            cards = remote.cards.mapIndexed { i, c ->
                UpdateIdea(
                    id = c.id.ifBlank { "c$i" },
                    scale = scaleOf(c.scale),
                    where = whereOf(c.where),
                    title = c.title,
                    summary = c.summary,
                    details = c.details,
                    isNew = c.kind != "fix" && (c.kind == "new" || c.isNew),
                    isFix = c.kind == "fix",
                )
            },
            plannedTitle = remote.plannedTitle.ifBlank { "В планах" },
            plannedSubtitle = remote.plannedSubtitle.ifBlank {
                "Что ещё хотим сделать. Это пока не вышло. Нажми карточку, чтобы прочитать подробнее."
            },
            plannedCards = remotePlannedItems,
            fromNetwork = true,
        )
    }

    /**
     * Applies the same mapping as the main cards lambda, here for planned cards, including the
     * "c"+index id when the id is blank.
     */
    private fun toIdea(c: AuraApi.WhatsNewRemoteCard, i: Int): UpdateIdea =
        UpdateIdea(
            id = c.id.ifBlank { "c$i" },
            scale = scaleOf(c.scale),
            where = whereOf(c.where),
            title = c.title,
            summary = c.summary,
            details = c.details,
            isNew = c.kind != "fix" && (c.kind == "new" || c.isNew),
            isFix = c.kind == "fix",
        )

    suspend fun refresh() {
        // The fetch runs on the IO dispatcher. A null result returns early and leaves latest
        // untouched, so a failed fetch keeps the old payload.
        val remote = withContext(Dispatchers.IO) { AuraApi.fetchWhatsNew() } ?: return
        latest = fromRemote(remote)
    }

    /**
     * Matching ignores case, and any unknown or empty value becomes Medium.
     */
    private fun scaleOf(raw: String): UpdateScale = when (raw.lowercase()) {
        "small" -> UpdateScale.Small
        "large" -> UpdateScale.Large
        else -> UpdateScale.Medium
    }

    /**
     * Matching ignores case, and any value other than phone or pc becomes Both.
     */
    private fun whereOf(raw: String): UpdateWhere = when (raw.lowercase()) {
        "phone" -> UpdateWhere.Phone
        "pc" -> UpdateWhere.Pc
        else -> UpdateWhere.Both
    }
}
