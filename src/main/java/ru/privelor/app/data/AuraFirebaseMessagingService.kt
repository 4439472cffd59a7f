/*
 * Handles Firebase push delivery: new tokens go to FcmRegistrar, and each incoming message is
 * routed by its data type to friend-request, friend-declined, read-receipt or chat-message
 * handling while a partial wake lock keeps the CPU awake. Read receipts store a per-channel read
 * time in AuraPrefs, and later chat pushes created at or before that time are dropped. For chat
 * pushes, the app's messenger, if it can be obtained, decides whether the room is suppressed, both
 * before the banner is shown and again after a reconnect. When undelivered pushes were discarded,
 * a generic catch-up banner is posted instead.
 */
package ru.privelor.app.data

import android.os.PowerManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ru.privelor.app.AuraApplication

class AuraFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        FcmRegistrar.onNewToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // Partial wake lock held for the whole push handler.
        val wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aura:push")
        // The 20-second timeout frees the lock even if the handler hangs; the finally block frees
        // it sooner on a normal or throwing exit, and the isHeld check covers a lock that has
        // already timed out.
        wl.acquire(20_000L)
        try {
            doOnMessage(message)
        } finally {
            if (wl.isHeld) wl.release()
        }
    }

    private fun doOnMessage(message: RemoteMessage) {
        // Runs before any type dispatch, so every push, including read receipts and friend events,
        // triggers a status refresh.
        FcmRegistrar.refreshStatus(applicationContext)
        val data = message.data
        val channelId = data["channelId"].orEmpty()
        val prefs = AuraPrefs(applicationContext)
        if (data["type"] == "friend_request") {
            val senderId = data["senderId"].orEmpty()
            // Falls back to the title when senderName is missing or blank; a blank senderId skips
            // the notification but still returns.
            val senderName = data["senderName"].orEmpty().ifBlank {
                data["title"].orEmpty()
            }
            if (senderId.isNotBlank()) {
                AuraNotify.showFriendRequest(
                    context = applicationContext,
                    userId = senderId,
                    nick = senderName,
                )
            }
            return
        }
        if (data["type"] == "friend_declined") {
            val senderId = data["senderId"].orEmpty()
            val senderName = data["senderName"].orEmpty().ifBlank {
                data["title"].orEmpty()
            }
            if (senderId.isNotBlank()) {
                AuraNotify.showFriendDeclined(
                    context = applicationContext,
                    userId = senderId,
                    nick = senderName,
                )
            }
            return
        }
        if (data["type"] == "read") {
            // A missing or non-numeric readAt becomes 0, and that 0 is still stored for the
            // channel.
            val readAt = data["readAt"]?.toLongOrNull() ?: 0L
            if (channelId.isNotBlank()) {
                prefs.markChatReadAt(channelId, readAt)
                AuraNotify.cancelForChannel(applicationContext, channelId)
            }
            return
        }
        val createdAt = data["createdAt"]?.toLongOrNull() ?: 0L
        // Drops stale pushes: with a stored read time of 1000, createdAt 900 or 1000 is skipped,
        // while a missing createdAt (0) always passes.
        if (channelId.isNotBlank() && createdAt > 0L && createdAt <= prefs.chatReadAt(channelId)) {
            return
        }
        // A missing id gets a time-based id, so two such pushes share an id only if they arrive in
        // the same millisecond.
        val messageId = data["messageId"].orEmpty().ifBlank { "fcm-${System.currentTimeMillis()}" }
        val title = data["title"] ?: message.notification?.title ?: "Aura"
        val body = data["body"] ?: message.notification?.body ?: "Новое сообщение"
        val senderName = data["senderName"].orEmpty().ifBlank { title }
        val chatName = data["chatName"].orEmpty()
        val isGroup = data["isGroup"].equals("true", ignoreCase = true)
        val avatarUrl = data["avatarUrl"].orEmpty()
        val senderId = data["senderId"].orEmpty()
        // Any exception while getting the messenger is swallowed and leaves it null, so the banner
        // is still shown without suppression checks.
        val messenger = kotlin.runCatching {
            (applicationContext as? AuraApplication)?.messenger()
        }.getOrNull()
        // Skip the banner when pushes for this room are suppressed.
        if (messenger != null && messenger.shouldSuppressPushForRoom(channelId)) {
            AuraNotify.cancelForChannel(applicationContext, channelId)
            return
        }
        AuraNotify.showMessageNotification(
            context = applicationContext,
            channelId = channelId,
            messageId = messageId,
            title = title,
            body = body,
            senderName = senderName,
            chatName = chatName,
            isGroup = isGroup,
            avatarUrl = avatarUrl,
            senderId = senderId,
            await = true,
        )
        messenger?.reconnectIfVisible()
        // Re-check after reconnecting and cancel our banner if the room is now suppressed.
        if (messenger != null && messenger.shouldSuppressPushForRoom(channelId)) {
            AuraNotify.cancelForChannel(applicationContext, channelId)
        }
    }

    /**
     * An empty channelId and a time-based id post a standalone banner that is not tied to any
     * chat.
     */
    override fun onDeletedMessages() {
        AuraNotify.showMessageNotification(
            context = applicationContext,
            channelId = "",
            messageId = "fcm-sync-${System.currentTimeMillis()}",
            title = "Aura",
            body = "Есть новые сообщения — открой Aura, чтобы обновить чаты",
        )
    }
}
