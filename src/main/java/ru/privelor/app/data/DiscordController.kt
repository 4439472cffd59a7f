package ru.privelor.app.data

/**
 * Empty shared returns loaded unfiltered, so blank or "local:" ids stay.
 */
fun mergeSharedMedia(
    shared: List<AuraMessage>,
    loaded: List<AuraMessage>,
): List<AuraMessage> =
    if (shared.isEmpty()) loaded else absorbSharedMessages(shared, loaded)

fun absorbSharedMessages(
    current: List<AuraMessage>,
    extra: List<AuraMessage>,
): List<AuraMessage> {
    if (extra.isEmpty()) return current
    if (current.isEmpty()) {
        return extra
            .filter { it.id.isNotBlank() && !it.id.startsWith("local:") }
            .distinctBy { it.id }
            .sortedBy { it.createdAt }
    }
    // Later puts replace earlier ones, so extra wins over current for the same id.
    val byId = linkedMapOf<String, AuraMessage>()
    for (msg in current) {
        if (msg.id.isNotBlank() && !msg.id.startsWith("local:")) {
            byId[msg.id] = msg
        }
    }
    for (msg in extra) {
        if (msg.id.isNotBlank() && !msg.id.startsWith("local:")) {
            byId[msg.id] = msg
        }
    }
    return byId.values.sortedBy { it.createdAt }
}

fun sameAuraUserId(left: String?, right: String?): Boolean {
    val leftId = left?.trim().orEmpty()
    val rightId = right?.trim().orEmpty()
    // Null or blank ids never match, even each other.
    return leftId.isNotEmpty() && leftId == rightId
}

fun peerReadCursor(
    map: Map<String, Long>,
    dms: List<AuraDm>,
    roomId: String?,
    dmId: String?,
): Long {
    val dm = dms.firstOrNull { item ->
        (!roomId.isNullOrBlank() && (item.channelId == roomId || item.id == roomId)) ||
            (!dmId.isNullOrBlank() && (item.id == dmId || item.channelId == dmId))
    }
    // A room "dm-7" with no matching dm gives 0.
    val channelId = dm?.channelId?.takeIf { it.isNotBlank() }
        ?: roomId?.takeIf { !it.isNullOrBlank() && !it.startsWith("dm-") }
        ?: return 0L
    return map[channelId] ?: 0L
}

fun ownDmMessageIsRead(
    createdAt: Long,
    peerReadAt: Long,
): Boolean = peerReadAt > 0L && createdAt > 0L && peerReadAt >= createdAt
