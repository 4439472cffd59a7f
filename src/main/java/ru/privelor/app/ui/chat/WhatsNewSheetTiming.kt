package ru.privelor.app.ui.chat

/** Step lengths of the what's-new splash: a base length scaled by [slow], never under 70 ms. */
object WhatsNewSheetTiming {
    fun durationMs(slow: Float, base: Int): Int = (base * slow).toInt().coerceAtLeast(70)
}

/** Short form of [WhatsNewSheetTiming.durationMs] for the splash's animation steps. */
fun ms(slow: Float, base: Int): Int = WhatsNewSheetTiming.durationMs(slow, base)

/** The cards shown before the server's catalogue arrives. */
val auraUpdateIdeas = listOf(
    UpdateIdea(
        "invites", UpdateScale.Large, UpdateWhere.Both, "Вход по приглашению",
        "Новые люди приходят по ссылке от друга.",
        listOf("Ссылку создают в профиле.", "Каждая ссылка работает один раз."), isNew = true,
    ),
    UpdateIdea(
        "calls", UpdateScale.Large, UpdateWhere.Phone, "Звонки",
        "Голос и видео один на один и голосовые комнаты в группах.", isNew = true,
    ),
    UpdateIdea(
        "push", UpdateScale.Medium, UpdateWhere.Phone, "Уведомления",
        "Приходят, даже когда приложение закрыто; из уведомления можно ответить.",
    ),
    UpdateIdea(
        "polls", UpdateScale.Small, UpdateWhere.Both, "Опросы и черновики",
        "Опросы в чатах, черновики и отметки о прочтении в списке чатов.",
    ),
)
