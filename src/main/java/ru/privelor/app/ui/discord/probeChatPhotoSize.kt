/*
 * Returns the size of the image at url as a pair, or null, via probeImageSize.
 */
package ru.privelor.app.ui.discord

import android.content.Context

internal fun probeChatPhotoSize(context: Context, url: String): Pair<Int, Int>? = probeImageSize(context, url)
