/*
 * Names the two visual styles, Discord and Telegram, that a call screen can take.
 */
package ru.privelor.app.ui.call

enum class MobileCallStyle { Discord, Telegram }
