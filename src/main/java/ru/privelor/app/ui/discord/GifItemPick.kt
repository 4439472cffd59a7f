package ru.privelor.app.ui.discord

import androidx.compose.runtime.MutableState
import ru.privelor.app.data.AuraApi

/** Тап по gif: отправка из ленты, пока других отправок нет. */
internal class GifItemPick(
    private val gif: AuraApi.GifItem,
    private val onPick: (AuraApi.GifItem) -> Unit,
    private val sendingSlugState: MutableState<String?>,
) : () -> Unit {
    /** Тап → отправка gif, если других отправок сейчас нет. */
    override fun invoke() {
        // A non-null slug means a send is in progress, so further taps are ignored until it is
        // cleared.
        if (sendingSlugState.value == null) {
            sendingSlugState.value = gif.slug
            onPick(gif)
        }
    }
}
