/*
 * Suspend function object that converts its URI into a JPEG data URL, returning an empty string
 * when conversion yields null.
 */
package ru.privelor.app.ui.telegram

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import ru.privelor.app.ui.discord.uriToJpegDataUrl

internal class AvatarDataUrlLoader(
    private val context: Context,
    private val uri: Uri,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String = uriToJpegDataUrl(context, uri).orEmpty()
}
