/*
 * Groups Uris staged for one channel under a numeric token.
 */
package ru.privelor.app.data

import android.net.Uri

data class StagedComposerAttach(
    val channelId: String,
    val uris: List<Uri>,
    val token: Long,
)
