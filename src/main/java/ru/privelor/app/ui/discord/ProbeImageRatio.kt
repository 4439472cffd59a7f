/*
 * Returns the ratio that probeChatMediaAspect gives with its flag set to false.
 */
package ru.privelor.app.ui.discord

import android.content.Context

internal suspend fun probeMediaThumbRatio(context: Context, data: String): Float {
    return probeChatMediaAspect(context, data, false)
}
