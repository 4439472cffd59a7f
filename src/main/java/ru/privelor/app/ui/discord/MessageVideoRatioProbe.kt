/*
 * Suspending probe that returns a media aspect ratio as a Float by calling probeChatMediaAspect
 * with the stored context and data string, passing true.
 */
package ru.privelor.app.ui.discord

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class MessageVideoRatioProbe(private val context: Context, private val data: String) {
    suspend operator fun invoke(scope: CoroutineScope): Float = probeChatMediaAspect(context, data, true)
}
