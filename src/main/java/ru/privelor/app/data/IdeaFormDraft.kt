/*
 * Idea form draft whose defaults describe an empty form.
 */
package ru.privelor.app.data

/** Черновик формы идеи. */
data class IdeaFormDraft(
    val category: String = "ui",
    val iface: String? = null,
    val title: String = "",
    val body: String = "",
    val photos: List<String> = emptyList(),
) {
    /**
     * A category other than "ui" alone counts as content; iface is never checked.
     */
    val hasContent: Boolean
        get() = title.isNotBlank() || body.isNotBlank() || photos.isNotEmpty() || category != "ui"
}
