/*
 * Flow collector that clears emojiClosing whenever true arrives; false values change nothing.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class TelegramChatEmojiClosingCollector(
    private val emojiClosing: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) emojiClosing.value = false
    }
}
