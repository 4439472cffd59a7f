/*
 * Immutable conversation record; only id, name and a nullable channel id are required, while
 * member lists default empty, preview strings blank and activity time zero.
 */
package ru.privelor.app.data

data class AuraDm(
    val id: String,
    val name: String,
    val channelId: String?,
    val avatarUrl: String? = null,
    val isGroupChat: Boolean = false,
    val isOfficial: Boolean = false,
    val isSaved: Boolean = false,
    val ownerId: String? = null,
    val memberIds: List<String> = emptyList(),
    val members: List<AuraUser> = emptyList(),
    val lastPreview: String = "",
    val lastPreviewBody: String = "",
    val lastPreviewAuthorId: String? = null,
    val lastActivityAt: Long = 0L,
    val dormant: Boolean = false
)
