/*
 * Holds what the photo viewer opens with: media URLs, start index, sender details, crop permission
 * and per-item video flags.
 */
package ru.privelor.app.ui.discord

data class ChatPhotoViewerState(
    val urls: List<String>,
    val startIndex: Int = 0,
    val senderNick: String = "",
    val senderAvatarUrl: String? = null,
    val senderUserId: String? = null,
    val canCrop: Boolean = false,
    /** Парно к [urls]; если флага нет — по URL. */
    val videoFlags: List<Boolean> = emptyList(),
) {
    /**
     * A flag at the index wins; with no flag there, the URL is checked instead.
     */
    fun isVideoAt(index: Int): Boolean =
        videoFlags.getOrNull(index) ?: looksLikeVideoUrl(urls.getOrNull(index))
}
