/*
 * The two named styles that a mention picker can take.
 */
package ru.privelor.app.ui.chat

enum class MentionPickerStyle { Discord, Telegram }
