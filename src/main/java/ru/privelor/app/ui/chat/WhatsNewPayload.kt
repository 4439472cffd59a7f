package ru.privelor.app.ui.chat

/**
 * Payload окна «Что нового».
 */
data class WhatsNewPayload(
    val version: String,
    val versionLabel: String,
    val fromVersion: String,
    val revealId: String,
    val noticeId: String,
    val title: String,
    val subtitle: String,
    val highlights: List<String>,
    val cards: List<UpdateIdea>,
    val plannedTitle: String = "В планах",
    val plannedSubtitle: String =
        "Что ещё хотим сделать. Это пока не вышло. Нажми карточку, чтобы прочитать подробнее.",
    val plannedCards: List<UpdateIdea> = emptyList(),
    val fromNetwork: Boolean = false,
)
