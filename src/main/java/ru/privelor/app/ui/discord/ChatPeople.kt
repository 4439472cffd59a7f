package ru.privelor.app.ui.discord

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.privelor.app.data.AttachmentKind
import ru.privelor.app.data.AuraDm
import ru.privelor.app.data.AuraMessage
import ru.privelor.app.data.AuraUser
import ru.privelor.app.data.absoluteMediaUrl
import ru.privelor.app.data.sameAuraUserId

/**
 * The other side of a chat: the member who is not [meId], with the fresher profile from friends or
 * the room's members; a group or a chat without such a member stands as itself.
 */
fun AuraDm.dmPeer(meId: String?, friends: List<AuraUser>, members: List<AuraUser>): AuraUser {
    val member = if (isGroupChat) null else this.members.firstOrNull { !sameAuraUserId(it.id, meId) }
    if (member == null) return AuraUser(id = if (isGroupChat) id else "", nick = name, avatarUrl = avatarUrl)
    val fresh = friends.firstOrNull { sameAuraUserId(it.id, member.id) }
        ?: members.firstOrNull { sameAuraUserId(it.id, member.id) }
    return fresh ?: member
}

/** "12 марта 2024", or a dash when the date is unknown. */
fun formatMemberSince(createdAt: Long): String =
    if (createdAt <= 0L) "—" else SimpleDateFormat("d MMMM yyyy", Locale("ru")).format(Date(createdAt))

/** Where a message's photo or video plays from: the local file while it uploads, else the server's. */
fun mediaUrlForMessage(message: AuraMessage): String? {
    val kind = message.attachment?.kind
    if (kind != null && kind != AttachmentKind.Image && kind != AttachmentKind.Video) return null
    return message.localMediaUri?.takeIf { it.isNotBlank() } ?: absoluteMediaUrl(message.attachment?.url)
}
