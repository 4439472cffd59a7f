/*
 * Names the presentation variants available for images shown in messages.
 */
package ru.privelor.app.ui.discord

enum class MessageImageStyle { Default, TelegramMediaOnly, TelegramCaption, TelegramBubble }
