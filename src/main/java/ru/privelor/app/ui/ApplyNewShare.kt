/*
 * Records an incoming share as pending and forgets any channel an earlier share was delivered to.
 */
package ru.privelor.app.ui

import android.net.Uri
import androidx.compose.runtime.MutableState

fun applyNewShare(
    shareRequestId: Long,
    shareUris: List<Uri>,
    shareText: String,
    pendingShare: MutableState<List<Uri>>,
    pendingShareText: MutableState<String>,
    deliveredShareChannel: MutableState<String?>,
) {
    // A request id of 0 or an empty share changes nothing.
    if (shareRequestId == 0L) return
    if (shareUris.isEmpty() && shareText.isBlank()) return
    pendingShare.value = shareUris
    pendingShareText.value = shareText
    deliveredShareChannel.value = null
}
