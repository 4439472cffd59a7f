/*
 * A quoted message shown with a reply. Its preview uses the collapsed text first, then an
 * attachment label, then a fixed default string.
 */
package ru.privelor.app.data

data class AuraReplyTo(
    val id: String,
    val userId: String,
    val nick: String,
    val avatarUrl: String? = null,
    val text: String = "",
    val deleted: Boolean = false,
    val hasAttachment: Boolean = false,
    val attachmentMime: String? = null,
    val attachmentName: String? = null
) {
    fun previewSnippet(): String {
        // Whitespace runs, including newlines, become single spaces, so multi-line text collapses
        // to one line.
        val stripped = text.replace(Regex("\\s+"), " ").trim()
        if (stripped.isNotEmpty()) return stripped
        // Any single attachment hint is enough, even if hasAttachment is false.
        if (hasAttachment || !attachmentMime.isNullOrBlank() || !attachmentName.isNullOrBlank()) {
            return attachmentPreviewLabel(attachmentMime, attachmentName)
        }
        return "\u0421\u043E\u043E\u0431\u0449\u0435\u043D\u0438\u0435"
    }
}
