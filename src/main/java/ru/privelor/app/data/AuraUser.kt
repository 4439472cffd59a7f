/*
 * Immutable user model filled by optUser; the defaults apply to fields the server omits.
 */
package ru.privelor.app.data

data class AuraUser(
    val id: String,
    val nick: String,
    val publicId: String = "",
    val avatarUrl: String? = null,
    val avatarDataUrl: String? = null,
    val bio: String = "",
    val bannerColor: String? = null,
    val presence: String = "offline",
    val statusMode: String = "active",
    val online: Boolean = false,
    val createdAt: Long = 0,
    val lastSeen: Long = 0,
) {
    /**
     * A non-blank inline data URL wins; otherwise avatarUrl, which may be null.
     */
    fun resolvedAvatar(): String? = avatarDataUrl?.takeIf { it.isNotBlank() } ?: avatarUrl
}
