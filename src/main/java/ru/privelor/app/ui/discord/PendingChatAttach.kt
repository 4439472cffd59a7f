/*
 * Describes an attachment by Uri, name, MIME type and media flags.
 */
package ru.privelor.app.ui.discord

import android.net.Uri

data class PendingChatAttach(
    val uri: Uri,
    val name: String,
    val mime: String,
    val isImage: Boolean,
    val isVideo: Boolean = false,
)
