package ru.privelor.app.ui.telegram

import android.net.Uri
import ru.privelor.app.data.ActiveGroupVoice
import ru.privelor.app.data.AuraMessage
import ru.privelor.app.data.VoiceNoteResult
import java.io.File

/**
 * Набор колбэков экрана чата: экраны и шиты вызывают их по ходу работы,
 * сама логика находится у того, кто создаёт этот объект.
 */
internal class TgChatActions(
    val onBack: () -> Unit,
    val onDraft: (String) -> Unit,
    val onSend: () -> Unit,
    val onStartVoiceCall: () -> Unit = {},
    val onOpenProfile: (String?, String, String?) -> Unit = { _, _, _ -> },
    val onInviteToGroup: (String) -> Unit = {},
    val onUpdateGroup: (String?, String?, Boolean) -> Unit = { _, _, _ -> },
    val onForwardMessage: (String, String, String) -> Unit = { _, _, _ -> },
    val onBlockChatSwipe: (Boolean) -> Unit = {},
    val onToggleReaction: (String, String) -> Unit = { _, _ -> },
    val onStartReply: (AuraMessage) -> Unit = {},
    val onClearReply: () -> Unit = {},
    val onDeleteMessage: (String) -> Unit = {},
    val onEditMessage: (String, String) -> Unit = { _, _ -> },
    val onSetMessagePinned: (String, Boolean) -> Unit = { _, _ -> },
    /** Отправить выбранные медиа. */
    val onSendAttachments: (List<Uri>) -> Unit = {},
    /** Отправить выбранные медиа с общей подписью. */
    val onSendCaptioned: (List<Uri>, String) -> Unit = { _, _ -> },
    /** Медиа, пришедшие в чат извне экрана. */
    val incomingAttach: List<Uri> = emptyList(),
    val incomingAttachToken: Long = 0,
    val onIncomingAttachConsumed: () -> Unit = {},
    val onSendGif: (String, String) -> Unit = { _, _ -> },
    val onSendVoiceNote: (VoiceNoteResult) -> Unit = {},
    val onSendVideoNote: (File, Long) -> Unit = { _, _ -> },
    val onVoicePlayed: (peer: String, msgId: String) -> Unit = { _, _ -> },
    val onCreatePoll: (question: String, options: List<String>, durationSec: Int) -> Unit = { _, _, _ -> },
    val onVotePoll: (pollId: String, option: String) -> Unit = { _, _ -> },
    val onComposerActivity: (String, Boolean) -> Unit = { _, _ -> },
    val onClearUnreadDivider: () -> Unit = {},
    val onLiveUnreadDivider: (String) -> Unit = {},
    val onCancelUpload: (String) -> Unit = {},
    val onRemoveFriend: (String) -> Unit = {},
    val onAddFriend: (String, String) -> Unit = { _, _ -> },
    val onAcceptFriend: (String) -> Unit = {},
    val onRejectFriend: (String) -> Unit = {},
    val onPendingGroupSheetConsumed: () -> Unit = {},
    val onJumpToMessage: (String) -> Unit = {},
    val onJumpConsumed: () -> Unit = {},
    val onRequestMessageReaders: (messageId: String, chatId: String?) -> Unit = { _, _ -> },
    val onClearMessageReaders: () -> Unit = {},
    val joinVoice: ActiveGroupVoice? = null,
)
