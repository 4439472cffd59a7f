package ru.privelor.app.ui.telegram

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import coil.imageLoader
import coil.request.ImageRequest
import ru.privelor.app.data.AuraEmojiItem
import ru.privelor.app.data.AuraMessage
import ru.privelor.app.data.AuraPrefs
import ru.privelor.app.data.EmojiRecentStore
import ru.privelor.app.data.VoiceNoteRecorder
import ru.privelor.app.ui.chat.VideoNoteRecorder
import ru.privelor.app.ui.discord.mediaUrlForMessage
import ru.privelor.app.ui.links.LinkPreviewStore

/** Sends the chosen reaction and puts it first among the recent emoji. */
internal fun pickReaction(prefs: AuraPrefs, onReact: (String) -> Unit, r: String) {
    EmojiRecentStore.save(prefs, AuraEmojiItem(r))
    onReact(r)
}

/** Whether the unread divider is fading out right now. */
internal fun isUnreadDividerHiding(hidingUnreadDivider: MutableState<Boolean>): Boolean = hidingUnreadDivider.value

internal fun setReadAllUnread(readAllUnread: MutableState<Boolean>, value: Boolean) {
    readAllUnread.value = value
}

/** A short tick when a message is held for its menu. */
internal fun tgHapticTick(context: Context) {
    val v = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
    runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(12L, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            v.vibrate(12L)
        }
    }
}

/** Scrolls so the last item's end meets the viewport's end. */
internal suspend fun alignTailToViewportEnd(listState: LazyListState) {
    val count = listState.layoutInfo.totalItemsCount
    if (count <= 0) return
    // The list fills the viewport up to its last item; a last item taller than the viewport is
    // then shown down to its end.
    listState.scrollToItem(count - 1)
    val info = listState.layoutInfo
    val last = info.visibleItemsInfo.lastOrNull()?.takeIf { it.index == count - 1 } ?: return
    val over = last.offset + last.size - info.viewportEndOffset
    if (over > 0) listState.scrollToItem(count - 1, over - last.offset)
}

internal fun isRestingAtTail(listState: LazyListState): Boolean = !listState.canScrollForward

/** Pixels of the last item below the viewport's end, or Int.MAX_VALUE while the last item is off screen. */
internal fun LazyListState.tailOverflow(): Int {
    val info = layoutInfo
    val last = info.visibleItemsInfo.lastOrNull() ?: return Int.MAX_VALUE
    if (last.index != info.totalItemsCount - 1) return Int.MAX_VALUE
    return (last.offset + last.size - info.viewportEndOffset).coerceAtLeast(0)
}

/** The id of the message at [index], or of the nearest message after it, then before it. */
internal fun messageIdNear(rows: List<TgChatRow>, index: Int): String? {
    if (rows.isEmpty()) return null
    val start = index.coerceIn(0, rows.lastIndex)
    for (i in start..rows.lastIndex) (rows[i] as? TgChatRow.Msg)?.let { return it.msg.id }
    for (i in start - 1 downTo 0) (rows[i] as? TgChatRow.Msg)?.let { return it.msg.id }
    return null
}

/** The id and offset of the first message on screen: the first visible row's, or the one [messageIdNear] finds after a day row or the divider. */
internal fun LazyListState.firstVisibleMessage(rows: List<TgChatRow>): Pair<String, Int>? {
    val visible = layoutInfo.visibleItemsInfo
    val id = messageIdNear(rows, visible.firstOrNull()?.index ?: return null) ?: return null
    return visible.firstOrNull { it.key == id }?.let { id to it.offset }
}

/** The message right before ([step] -1) or after (+1) the row at [index]; a day header or divider between gives null. */
internal fun neighborTgMessage(rows: List<TgChatRow>, index: Int, step: Int): AuraMessage? =
    (rows.getOrNull(index + step) as? TgChatRow.Msg)?.msg

/** Whether [next] joins the cluster of [prev]: same author, neither a system line, within five minutes. */
internal fun tgCanCompactMessage(prev: AuraMessage?, next: AuraMessage?): Boolean {
    if (prev == null || next == null) return false
    if (prev.isSystem || next.isSystem) return false
    if (prev.userId.isBlank() || prev.userId.trim() != next.userId.trim()) return false
    return kotlin.math.abs(next.createdAt - prev.createdAt) <= 5 * 60_000L
}

/** Fetches the photos of [messages] into the image cache ahead of their rows. */
internal fun warmTelegramChatMedia(context: Context, messages: List<AuraMessage>) {
    val loader = context.imageLoader
    for (m in messages) {
        val url = mediaUrlForMessage(m) ?: continue
        loader.enqueue(ImageRequest.Builder(context).data(url).build())
    }
}

/** Messages with a link load the preview store from disk, so their previews show at once. */
internal fun warmTelegramLinkPreviews(messages: List<AuraMessage>) {
    if (messages.any { LinkInText.containsMatchIn(it.text) }) LinkPreviewStore.ensureLoaded()
}

private val LinkInText = Regex("https?://", RegexOption.IGNORE_CASE)

/** Leaves an edit: the draft and its original are dropped. */
internal fun cancelEdit(
    editingMessageId: MutableState<String?>,
    editDraft: MutableState<TextFieldValue>,
    editOriginal: MutableState<String>,
) {
    editingMessageId.value = null
    editDraft.value = TextFieldValue("")
    editOriginal.value = ""
}

/** Stops a voice or video note being recorded and throws it away. */
internal fun TelegramChatCancelRecording(
    recordUi: TgRecordState,
    context: Context,
    voiceRecorder: VoiceNoteRecorder,
    voiceRecording: MutableState<Boolean>,
    onComposerActivity: (String?, Boolean) -> Unit,
    voicePaused: MutableState<Boolean>,
    voiceTimerLabel: MutableState<String>,
    voiceLevels: MutableState<List<Float>>,
    videoNoteRecorder: VideoNoteRecorder,
    videoNoteActive: MutableState<Boolean>,
) {
    if (voiceRecorder.isRecording) voiceRecorder.cancel()
    if (videoNoteRecorder.active) {
        videoNoteRecorder.cancel()
        videoNoteRecorder.close()
    }
    voiceRecording.value = false
    voicePaused.value = false
    voiceTimerLabel.value = "0:00"
    voiceLevels.value = emptyList()
    videoNoteActive.value = false
    recordUi.phase = TgRecordPhase.Idle
    recordUi.dragX = 0f
    recordUi.dragY = 0f
    onComposerActivity(null, false)
    tgHapticTick(context)
}

/** Colours of the group drawer: its panel, the online dot, the hairlines between rows. */
internal val TgDrawerPanel = Color(0xFF1C1C1E)
internal val TgOnline = Color(0xFF4FAE4E)
internal val TgDrawerHairline = Color(0xFF2F2F33)
