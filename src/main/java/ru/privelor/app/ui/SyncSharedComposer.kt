package ru.privelor.app.ui

import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import ru.privelor.app.data.DiscordController

fun syncSharedComposer(
    sharePreviewId: Long,
    shareText: String,
    shareUris: List<Uri>,
    shareRequestId: Long,
    controller: DiscordController,
    pendingShare: MutableState<List<Uri>>,
    pendingShareText: MutableState<String>,
    deliveredShareChannel: MutableState<String?>,
    deliveredShareRequest: MutableLongState,
) {
    // A zero preview id means there is nothing to sync.
    if (sharePreviewId == 0L) return
    // A share that has not been delivered yet is refreshed in place.
    if (pendingShare.value.isNotEmpty() || pendingShareText.value.isNotBlank()) {
        pendingShareText.value = shareText
        // Empty URIs keep the earlier attachments, while the text is always replaced, even by
        // blank text.
        if (shareUris.isNotEmpty()) pendingShare.value = shareUris
        return
    }
    // A share of files alone had nothing to show before its copies were in; it is pending now.
    if (shareText.isBlank() && deliveredShareRequest.longValue != shareRequestId) {
        pendingShare.value = shareUris
        return
    }
    // Otherwise update the composer the share was already delivered to.
    val channel = deliveredShareChannel.value
    // Only the composer that received this same request id is updated. A different request leaves
    // it alone.
    if (!channel.isNullOrBlank() && deliveredShareRequest.longValue == shareRequestId) {
        controller.updateSharedComposer(channel, shareUris, shareText)
    }
}
