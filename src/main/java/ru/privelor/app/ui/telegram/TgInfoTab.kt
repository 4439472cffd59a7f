/*
 * Enumerates five info tabs, each paired with a display label string.
 */
package ru.privelor.app.ui.telegram

internal enum class TgInfoTab(val label: String) {
    Media("Медиа"),
    Files("Файлы"),
    Links("Ссылки"),
    Music("Музыка"),
    Voice("Голос"),
}
