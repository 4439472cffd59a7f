/*
 * Lists the sections the settings screen can open.
 */
package ru.privelor.app.ui.discord

/** Разделы экрана настроек. */
enum class SettingsDetail {
    Profile, Appearance, Interface, Notifications, Animations, Voice, Idea, WhatsNew, Storage, About
}
