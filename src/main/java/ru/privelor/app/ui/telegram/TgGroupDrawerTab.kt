/*
 * Enumerates four group drawer tabs, each carrying a display label string.
 */
package ru.privelor.app.ui.telegram

internal enum class TgGroupDrawerTab(val label: String) {
    Members("Участники"),
    Media("Медиаконтент"),
    Audio("Аудио"),
    Pins("Закреплённые"),
}
