/*
 * Holds one chat room message, which may be plain text, a system or call event, a group invite, a
 * poll, a forward or an attachment still uploading. Every flag below is recomputed on each read
 * from the type string and the nullable fields, and the preview picks the first non-empty source
 * in a fixed order.
 */
package ru.privelor.app.data

data class AuraMessage(
  val id: String,
  val roomId: String,
  val userId: String,
  val nick: String,
  val avatarUrl: String? = null,
  val text: String,
  val createdAt: Long,
  val editedAt: Long = 0L,
  val updatedAt: Long = 0L,
  val type: String = "chat",
  val systemKind: String? = null,
  val callResult: String? = null,
  val callDurationMs: Long = 0L,
  val callDurationText: String? = null,
  val inviteId: String? = null,
  val inviteGroupDmId: String? = null,
  val groupName: String? = null,
  val groupAvatarUrl: String? = null,
  val memberCount: Int = 0,
  val inviterId: String? = null,
  val inviteeId: String? = null,
  val inviteeNick: String? = null,
  val inviterNick: String? = null,
  val inviteStatus: String? = null,
  val forwardedFrom: AuraForwardedFrom? = null,
  val reactions: Map<String, List<String>> = emptyMap(),
  val replyTo: AuraReplyTo? = null,
  val attachment: AuraAttachment? = null,
  val uploadProgress: Float? = null,
  /** URI локального файла до готовности attachment. */
  val localMediaUri: String? = null,
  val albumId: String? = null,
  val clientId: String? = null,
  /** Исходящее сообщение не ушло по сети. */
  val awaitingNetwork: Boolean = false,
  val pinned: Boolean = false,
  val pinnedAt: Long = 0L,
  val pinnedBy: String? = null,
  val poll: AuraPoll? = null,
) {
  /**
   * A message counts as uploading whenever a progress value is set, even 0.
   */
  val isUploading: Boolean
    get() = uploadProgress != null

  val isGroupInvite: Boolean
    get() = type.equals("group_invite", ignoreCase = true)

  /**
   * A non-null poll makes this true whatever the type is.
   */
  val isPoll: Boolean
    get() = type.equals("poll", ignoreCase = true) || poll != null

  /**
   * Group invites count as system messages even though their type is not "system".
   */
  val isSystem: Boolean
    get() = type.equals("system", ignoreCase = true) || isGroupInvite

  /**
   * Needs type "system" itself, so a group invite never matches, even though isSystem is true for
   * it.
   */
  val isCallSystem: Boolean
    get() =
      type.equals("system", ignoreCase = true) &&
        (systemKind == "call_started" || systemKind == "call_ended")

  val isForwarded: Boolean
    get() = forwardedFrom != null

  /**
   * Falls back in order: collapsed text, attachment label, poll question, forwarded text, then a
   * fixed placeholder. For example, text "  hi\n\n there " yields "hi there".
   */
  fun previewSnippet(maxChars: Int = 160): String {
    val clean = text.replace(Regex("\\s+"), " ").trim()
    if (clean.isNotEmpty()) return clean.take(maxChars)
    attachment?.let { return it.previewLabel() }
    poll?.let { p -> return ("Опрос: ${p.question}").take(maxChars) }
    forwardedFrom?.let { f ->
      val fwd = f.text.replace(Regex("\\s+"), " ").trim()
      if (fwd.isNotEmpty()) return fwd.take(maxChars)
      return "Пересланное сообщение"
    }
    return "Сообщение"
  }
}
