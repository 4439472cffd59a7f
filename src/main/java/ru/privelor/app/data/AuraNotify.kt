/*
 * Builds and posts Android system notifications for chat messages and friend requests, and turns
 * push registration state into status text for the settings screen. An incoming message goes
 * through showMessageNotification: it checks prefs and the notification permission, drops repeats
 * through claimMessage, and composes the visible text. It then hands a Runnable to a single
 * background thread, or runs it inline, and that Runnable loads an avatar and calls
 * postMessageNotification. Both the message path and the friend path call ensureChannel before
 * posting. The object holds process-wide state in the posting executor and the recentMessages map
 * used for duplicate suppression.
 */
package ru.privelor.app.data

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import ru.privelor.app.MainActivity
import ru.privelor.app.R

/**
 * Системные уведомления о сообщениях + публичный статус доставки пушей.
 */
object AuraNotify {
    /**
     * Intents built in this object carry these action strings and extra keys, and
     * channelIdFromIntent reads EXTRA_OPEN_CHANNEL back, so senders and readers must use the same
     * values.
     */
    const val ACTION_ACCEPT_FRIEND = "ru.privelor.app.PUSH_ACCEPT_FRIEND"
    const val ACTION_DECLINE_FRIEND = "ru.privelor.app.PUSH_DECLINE_FRIEND"
    const val ACTION_MARK_READ = "ru.privelor.app.PUSH_MARK_READ"
    const val ACTION_OPEN_CHAT = "ru.privelor.app.OPEN_CHAT"
    const val ACTION_REPLY = "ru.privelor.app.PUSH_REPLY"
    const val EXTRA_OPEN_CHANNEL = "aura_open_channel"
    const val EXTRA_USER_ID = "aura_user_id"
    /**
     * Result key of the inline reply RemoteInput added by replyAction.
     */
    const val KEY_REPLY = "aura_push_reply"
    /** Основной канал: системный звук уведомлений. */
    private const val CHANNEL_MESSAGES = "aura_messages_system_v3"
    /** Тихий дубль для сообщений с выключенным звуком в Aura. */
    private const val CHANNEL_SILENT = "aura_messages_silent_v2"
    /** Статус «Не беспокоить»: в шторке, но без звука, вибрации и всплывашки. */
    private const val CHANNEL_DND = "aura_messages_dnd_v1"

    /** Старые каналы — удаляются, если ещё существуют. */
    private val RETIRED_CHANNELS = listOf(
        "aura_messages_discord_v2",
        "aura_messages_telegram_v2",
        "aura_messages_discord",
        "aura_messages_telegram",
    )
    private const val GROUP_KEY = "aura_msg_group"
    /**
     * Every message post and cancelForChannel cancels this id first, so any notification posted
     * under 1001 is removed then.
     */
    private const val GROUP_SUMMARY_ID = 1001
    /**
     * Five minutes, 300000 ms: a message key seen again within this span is treated as a duplicate
     * by claimMessage.
     */
    private const val DEDUP_WINDOW_MS = 5 * 60 * 1000L

    /**
     * A single thread runs queued deliveries one at a time, in the order showMessageNotification
     * submitted them, so slow avatar downloads never run in parallel.
     */
    private val notifyPoster: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Maps a dedup key to the wall-clock millis when it was last seen; the concurrent map lets
     * claimMessage run from any calling thread without extra locking.
     */
    private val recentMessages = ConcurrentHashMap<String, Long>()

    /**
     * Does nothing below Android O, where channels don't exist. It is idempotent: it deletes
     * retired ids and creates only the channels that are missing, so calling it before every post
     * is cheap. An existing channel keeps its sound, vibration and importance, because the system
     * ignores new values for an id that is already registered.
     */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Removes leftover channels so they stop appearing in the app's system notification
        // settings.
        RETIRED_CHANNELS.forEach { id ->
            if (manager.getNotificationChannel(id) != null) manager.deleteNotificationChannel(id)
        }
        // Three channels: an audible one, a silent one that still vibrates and still pops up at
        // high importance, and a low-importance DND one with neither sound nor vibration.
        val channels = listOf(
            NotificationChannel(
                CHANNEL_MESSAGES,
                "Сообщения Aura",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Новые сообщения. Звук — системный."
                enableVibration(true)
                // The system default notification sound is used, not a bundled file, so the user's
                // chosen tone plays.
                setSound(Settings.System.DEFAULT_NOTIFICATION_URI, attributes)
            },
            NotificationChannel(
                CHANNEL_SILENT,
                "Сообщения Aura · без звука",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Сообщения, для которых звук выключен в Aura"
                enableVibration(true)
                // A null sound makes the channel silent, while importance stays high so it still
                // shows as a heads-up card.
                setSound(null, null)
            },
            NotificationChannel(
                CHANNEL_DND,
                "Сообщения Aura · не беспокоить",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Пока стоит статус «Не беспокоить»: без звука, вибрации и всплывающих карточек"
                enableVibration(false)
                setSound(null, null)
            },
        )
        // createNotificationChannel is called only for ids not yet registered, leaving any user
        // changes to existing channels untouched.
        channels.forEach { channel ->
            if (manager.getNotificationChannel(channel.id) == null) manager.createNotificationChannel(channel)
        }
    }

    /**
     * Alias of ensureChannel, so channels can be registered early, before the first notification.
     */
    fun preload(context: Context) = ensureChannel(context)

    /**
     * Builds a fresh AuraPrefs on each call; values are read at the moment of the call and not
     * cached here.
     */
    private fun prefs(context: Context) = AuraPrefs(context)

    /** Проигрывает системный звук уведомления, если звук включён и нет статуса «Не беспокоить». */
    fun playMessageSound(context: Context) {
        // Plays only when sound and notifications are both enabled and DND is off. This sound is
        // separate from channel sounds and works on any API level.
        if (!prefs(context).notifySound || !prefs(context).notifyEnabled || prefs(context).statusDnd) return
        runCatching {
            // Falls back to the settings default URI when RingtoneManager has no notification
            // default.
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                ?: Settings.System.DEFAULT_NOTIFICATION_URI
            // A missing ringtone ends the block quietly; any exception from lookup or playback is
            // also absorbed by runCatching.
            val ringtone = RingtoneManager.getRingtone(context.applicationContext, uri) ?: return@runCatching
            // Looping control exists only from Android P; on older versions the platform default
            // applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.isLooping = false
            ringtone.play()
        }
    }

    /**
     * Deprecated name kept as a plain delegate to playMessageSound.
     */
    @Deprecated("Use playMessageSound", ReplaceWith("playMessageSound(context)"))
    fun playDiscordSound(context: Context) = playMessageSound(context)

    /**
     * Entry point for a new chat message. It returns early when notifications are off in prefs,
     * when the chat is muted, when POST_NOTIFICATIONS is missing on Android 13+, or when the
     * message is a duplicate. It captures all pref-dependent values on the calling thread, then
     * runs delivery. With await = true, delivery, including the avatar download of up to roughly
     * two 2.2 s timeouts, blocks the caller; otherwise it is queued on notifyPoster.
     */
    fun showMessageNotification(
        context: Context,
        channelId: String,
        messageId: String,
        title: String,
        body: String,
        senderName: String = title,
        chatName: String = "",
        isGroup: Boolean = false,
        avatarUrl: String? = null,
        senderId: String = "",
        await: Boolean = false,
    ) {
        val app = context.applicationContext
        val prefs = prefs(app)
        // The mute check is per chat, so one muted chat never suppresses others.
        if (!prefs.notifyEnabled || prefs.isChatNotifyMuted(channelId)) return

        ensureChannel(app)
        // On Android 13+ posting without the runtime permission would fail, so the whole call is
        // skipped before any dedup state is recorded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        // Without a messageId the key is the chat plus the body hash, so the same text repeated in
        // the same chat within five minutes is shown once.
        val dedupKey = messageId.ifBlank { "$channelId:${body.hashCode()}" }
        // A rejected claim still refreshes the stored time inside claimMessage.
        if (!claimMessage(dedupKey)) return

        // Sender fallback chain: senderName, then title, then the literal "Aura" when both are
        // blank.
        val effectiveSender = senderName.trim().ifBlank { title.trim().ifBlank { "Aura" } }
        val effectiveChat = chatName.trim()
        // With previews off, or an empty body, the card shows a generic placeholder instead of the
        // text.
        val previewBody = if (prefs.notifyPreview) body.trim().ifBlank { "Новое сообщение" }
        else "Новое сообщение"
        // For example, isGroup with sender "Ann" and chat "Team" gives "Ann в «Team»". If the chat
        // name is blank, or equals the sender ignoring case, the headline is just "Ann".
        val headline = when {
            isGroup && effectiveChat.isNotBlank() && !effectiveChat.equals(effectiveSender, true) ->
                "$effectiveSender в «$effectiveChat»"
            else -> effectiveSender
        }
        // DND overrides both sound and vibration prefs, and it also selects the DND channel later.
        val dndActive = prefs.statusDnd
        val soundOn = prefs.notifySound && !dndActive
        val vibrateOn = prefs.notifyVibrate && !dndActive

        // The Runnable runs either inline or on notifyPoster, so all inputs are captured as
        // immutable locals first, and the avatar is always resolved inside it, off the caller
        // thread unless await is set.
        val deliver = Runnable {
            val avatar = avatarBitmap(avatarUrl, effectiveSender)
            postMessageNotification(
                context = app,
                channelId = channelId,
                messageId = messageId,
                headline = headline,
                body = previewBody,
                visibleSender = effectiveSender,
                visibleChat = effectiveChat,
                isGroup = isGroup,
                senderId = senderId,
                avatar = avatar,
                soundOn = soundOn,
                vibrateOn = vibrateOn,
                dnd = dndActive,
            )
        }
        // Аватар грузится в отдельном потоке, если не нужно дождаться показа.
        if (await) deliver.run() else notifyPoster.execute(deliver)
    }

    /**
     * Builds and posts the MessagingStyle notification. It also publishes a long-lived
     * conversation shortcut, so the system can treat the card as a conversation, and adds reply
     * and mark-read actions when a chat id exists. If posting with the shortcut fails, it retries
     * once without the shortcut.
     */
    private fun postMessageNotification(
        context: Context,
        channelId: String,
        messageId: String,
        headline: String,
        body: String,
        visibleSender: String,
        visibleChat: String,
        isGroup: Boolean,
        senderId: String,
        avatar: Bitmap,
        soundOn: Boolean,
        vibrateOn: Boolean,
        dnd: Boolean = false,
    ) {
        val openIntent = chatOpenIntent(context, channelId)
        // The notification id is keyed by chat, so a new message in the same chat replaces the
        // previous card rather than stacking.
        val notifyKey = channelId.ifBlank { messageId.ifBlank { "aura-message" } }
        // Masking the sign bit keeps the id non-negative, e.g. a hash of -5 becomes 2147483643.
        // With a non-blank channelId this matches the id cancelForChannel computes.
        val notificationId = (notifyKey.hashCode() and 0x7fffffff)
        // The request code equals the notification id, so each chat gets its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes its extras on each post.
        val contentIntent = PendingIntent.getActivity(
            context,
            notificationId,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // DND wins over sound: DND maps to CHANNEL_DND, otherwise sound on maps to
        // CHANNEL_MESSAGES, and everything else to CHANNEL_SILENT.
        val channel = when {
            dnd -> CHANNEL_DND
            soundOn -> CHANNEL_MESSAGES
            else -> CHANNEL_SILENT
        }
        // A stable Person key lets the system group messages by sender; when no id is given, the
        // display name stands in.
        val senderKey = senderId.trim().ifBlank { "aura-sender:$visibleSender" }
        val icon = IconCompat.createWithBitmap(avatar)
        val person = Person.Builder()
            .setName(visibleSender)
            .setKey(senderKey)
            .setIcon(icon)
            .build()
        // Shortcut ids are capped at 100 characters.
        val shortcutId = "aura-chat-${channelId.ifBlank { senderKey }}".take(100)
        // The shortcut is only attempted for a real chat id, and shortcutReady is true only if
        // pushDynamicShortcut threw nothing, so setShortcutId is never given an unpublished id.
        val shortcutReady = channelId.isNotBlank() && runCatching {
            val shortcut = ShortcutInfoCompat.Builder(context, shortcutId)
                .setShortLabel(if (isGroup) visibleChat.ifBlank { visibleSender } else visibleSender)
                .setLongLived(true)
                .setIcon(icon)
                .setPerson(person)
                .setIntent(openIntent)
                .setCategories(setOf(ShortcutInfo.SHORTCUT_CATEGORY_CONVERSATION))
                .build()
            ShortcutManagerCompat.pushDynamicShortcut(context, shortcut)
        }.isSuccess
        // The local user as MessagingStyle requires; only the incoming message from person is
        // added.
        val me = Person.Builder().setName("Вы").build()
        val style = NotificationCompat.MessagingStyle(me)
            .setGroupConversation(isGroup)
            .addMessage(body, System.currentTimeMillis(), person)
            .also { if (isGroup && visibleChat.isNotBlank()) it.setConversationTitle(visibleChat) }
        // Priority mirrors channel importance for pre-O devices, where channels don't exist.
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(avatar)
            .setContentTitle(headline)
            .setContentText(body)
            .setStyle(style)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setPriority(
                if (dnd) NotificationCompat.PRIORITY_LOW
                else NotificationCompat.PRIORITY_HIGH,
            )
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(contentIntent)
            .setSilent(!soundOn && !vibrateOn)
            .addPerson(person)
            .apply { if (shortcutReady) setShortcutId(shortcutId) }
        // Actions need a chat id to route to, so notifications without a channel get neither reply
        // nor mark-read.
        if (channelId.isNotBlank()) {
            builder.addAction(replyAction(context, notificationId, channelId))
            builder.addAction(markReadAction(context, notificationId, channelId))
        }

        // Pattern: wait 0 ms, vibrate 160, pause 70, vibrate 160. A single 0 means no vibration.
        // On Android O and later the channel's vibration setting governs instead.
        builder.setVibrate(
            if (vibrateOn) longArrayOf(0, 160L, 70, 160L) else longArrayOf(0),
        )

        // Posting failures are caught. If the first attempt fails and a shortcut was attached, the
        // builder drops the shortcut id and posts once more, and a second failure is swallowed.
        val nm = NotificationManagerCompat.from(context)
        // Убираем прежнюю групповую сводку.
        nm.cancel(GROUP_SUMMARY_ID)
        val posted = runCatching { nm.notify(notificationId, builder.build()) }
        if (posted.isFailure && shortcutReady) {
            builder.setShortcutId(null)
            runCatching { nm.notify(notificationId, builder.build()) }
        }
    }

    /**
     * Inline reply action routed to AuraPushActionReceiver with the chat id. The request code
     * mixes the notification id with a constant so it differs from the mark-read request code for
     * the same chat.
     */
    private fun replyAction(
        context: Context,
        notificationId: Int,
        channelId: String,
    ): NotificationCompat.Action {
        val remoteInput = RemoteInput.Builder(KEY_REPLY)
            .setLabel("Сообщение")
            .build()
        val intent = Intent(context, AuraPushActionReceiver::class.java).apply {
            action = ACTION_REPLY
            putExtra(EXTRA_OPEN_CHANNEL, channelId)
        }
        // FLAG_MUTABLE is required here because the system must add the RemoteInput text to the
        // intent when the user replies.
        val pending = PendingIntent.getBroadcast(
            context,
            (notificationId xor 0x52000000) and 0x7fffffff,
            intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Action.Builder(
            android.R.drawable.ic_menu_send,
            "Ответить",
            pending,
        )
            .addRemoteInput(remoteInput)
            .setAllowGeneratedReplies(false)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false)
            .build()
    }

    /**
     * Mark-read action for the same chat. It stays immutable because it carries no user input, and
     * it uses a different constant from replyAction in its request code.
     */
    private fun markReadAction(
        context: Context,
        notificationId: Int,
        channelId: String,
    ): NotificationCompat.Action {
        val intent = Intent(context, AuraPushActionReceiver::class.java).apply {
            action = ACTION_MARK_READ
            putExtra(EXTRA_OPEN_CHANNEL, channelId)
        }
        val pending = PendingIntent.getBroadcast(
            context,
            (notificationId xor 0x72000000) and 0x7fffffff,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Action.Builder(
            android.R.drawable.checkbox_on_background,
            "Прочитано",
            pending,
        )
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false)
            .build()
    }

    /**
     * Never returns null: any download or decode failure falls back to a generated letter avatar.
     */
    private fun avatarBitmap(url: String?, name: String): Bitmap {
        val remote = runCatching { fetchAvatar(url) }.getOrNull()
        return if (remote != null) circleCrop(remote) else letterAvatar(name)
    }

    /**
     * Returns null for an unresolved URL and for data: URIs. Absolute paths and file: URIs are
     * decoded from local storage. Anything else is fetched over HTTP, where a non-2xx status
     * yields null, and the connection is always disconnected in finally.
     */
    private fun fetchAvatar(url: String?): Bitmap? {
        val resolved = absoluteMediaUrl(url) ?: return null
        if (resolved.startsWith("data:", ignoreCase = true)) return null
        // A file: URI is reduced to its path part before decoding; a bare path starting with "/"
        // is used as is.
        if (resolved.startsWith("/") || resolved.startsWith("file:", ignoreCase = true)) {
            val path = if (resolved.startsWith("file:", ignoreCase = true)) {
                Uri.parse(resolved).path
            } else resolved
            return path?.takeIf { it.isNotBlank() }?.let(BitmapFactory::decodeFile)
        }
        // Each of the connect and read phases is limited to 2.2 s, which bounds how long the
        // delivery thread is blocked.
        val connection = URL(resolved).openConnection() as HttpURLConnection
        connection.connectTimeout = 2200
        connection.readTimeout = 2200
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("User-Agent", "Aura")
        return try {
            // The early return inside try still passes through finally, so the connection is
            // closed on every path.
            if (connection.responseCode !in 200..299) return null
            connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Center-crops to a circle no larger than 256 px. For example, a 400×300 source gives size 256
     * and scale 256/300 ≈ 0.853. The scaled width 341.3 is shifted by about −42.7 px horizontally
     * and 0 vertically, so the middle is kept.
     */
    private fun circleCrop(source: Bitmap): Bitmap {
        // coerceIn keeps the bitmap at least 1 px and at most 256 px per side.
        val size = minOf(source.width, source.height).coerceIn(1, 256)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val scale = size.toFloat() / minOf(source.width, source.height)
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        matrix.postTranslate(
            (size - source.width * scale) / 2f,
            (size - source.height * scale) / 2f,
        )
        shader.setLocalMatrix(matrix)
        paint.shader = shader
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        // output is always a new bitmap, so the downloaded source is recycled and must not be used
        // after this call.
        if (output !== source) source.recycle()
        return output
    }

    /**
     * 128 px circle in a colour picked from the name hash, with the first letter in white. A blank
     * name shows "A".
     */
    private fun letterAvatar(name: String): Bitmap {
        val size = 128
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val palette = intArrayOf(
            0xFF5865F2.toInt(),
            0xFFEB459E.toInt(),
            0xFF3BA55D.toInt(),
            0xFFFAA61A.toInt(),
            0xFFED4245.toInt(),
        )
        // The same name always gets the same colour; e.g. a masked hash of 7 gives index 7 % 5 =
        // 2.
        paint.color = palette[(name.hashCode() and 0x7fffffff) % palette.size]
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.color = 0xFFFFFFFF.toInt()
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = size / 2f
        val letter = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "A"
        // ascent is negative and descent positive, so subtracting their half-sum centres the glyph
        // vertically on the circle.
        val baseline = size / 2f - (paint.descent() + paint.ascent()) / 2f
        canvas.drawText(letter, size / 2f, baseline, paint)
        return output
    }

    /**
     * Returns true when the key is new or was last seen more than 300000 ms ago. For example, a
     * key stored at t=0 is rejected at t=60000, which also moves its time to 60000, and accepted
     * again only after t=360000.
     */
    private fun claimMessage(key: String): Boolean {
        val now = System.currentTimeMillis()
        val map = recentMessages
        // Когда записей много, выбрасываем те, что старше окна дедупа.
        if (map.size > 80) {
            // Pruning runs only when more than 80 keys are stored, and removes only entries older
            // than the window, so the map can still exceed 80 when many are recent.
            map.entries.removeIf { (_, t) -> now - t > DEDUP_WINDOW_MS }
        }
        // put records the current time whether or not the claim succeeds.
        val previous = map.put(key, now)
        return previous == null || now - previous > DEDUP_WINDOW_MS
    }

    /**
     * Clears the chat's message card using the same masked hash as postMessageNotification, which
     * matches whenever that call had a non-blank channelId.
     */
    fun cancelForChannel(context: Context, channelId: String) {
        NotificationManagerCompat.from(context).cancel(GROUP_SUMMARY_ID)
        NotificationManagerCompat.from(context).cancel(channelId.hashCode() and 0x7fffffff)
    }

    /**
     * Label, detail and value texts for the settings row that leads to the system per-app
     * notification list.
     */
    fun systemNotificationRowTitle(): String = "Уведомления от приложений"

    fun systemNotificationRowDetail(enabled: Boolean): String =
        if (enabled) "Пуши приходят, только когда ползунок Aura в этом списке включён"
        else "Ползунок Aura в этом списке выключен — пуши не придут"

    fun systemNotificationRowValue(enabled: Boolean): String =
        if (enabled) "Открыть" else "Выкл"

    /** Открывает список «Уведомления от приложений», иначе — настройки уведомлений Aura. */
    fun openSystemSettings(context: Context) {
        // First tries the system list of all apps' notification toggles. NEW_TASK allows starting
        // it from a non-Activity context.
        val list = Intent(Settings.ACTION_ALL_APPS_NOTIFICATION_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // If that screen can't be opened, falls back to this app's notification page on O+, or its
        // app details page on older versions; a second failure is ignored.
        if (runCatching { context.startActivity(list) }.isSuccess) return
        val app = Intent().apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            } else {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts("package", context.packageName, null)
            }
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching { context.startActivity(app) }
    }

    fun openBatterySettings(context: Context) {
        val request = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Opens the battery optimization list, or the app details page if that screen is
        // unavailable.
        runCatching { context.startActivity(request) }.onFailure { openAppDetails(context) }
    }

    private fun openAppDetails(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", context.packageName, null)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching { context.startActivity(intent) }
    }

    /**
     * False when the app-level switch is off. On O+ it also looks at the audible and silent
     * message channels, but not the DND one, and reports true if either is not blocked.
     */
    fun areSystemNotificationsEnabled(context: Context): Boolean {
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        // Канал может быть выключен, а системный тумблер приложения — включён.
        val native = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val relevant = listOf(CHANNEL_MESSAGES, CHANNEL_SILENT).mapNotNull {
            native.getNotificationChannel(it)
        }
        // Channels not created yet count as enabled, because ensureChannel will create them.
        if (relevant.isEmpty()) return true
        return relevant.any { it.importance != NotificationManager.IMPORTANCE_NONE }
    }

    fun isBatteryUnrestricted(context: Context): Boolean {
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return power.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Background restriction doesn't exist before Android P, so false is returned there.
     */
    fun isBackgroundRestricted(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.isBackgroundRestricted
    }

    /**
     * Checks run in a fixed order and the first failing one decides the result. ready is true only
     * for the final two outcomes; limited marks states that are in progress or degraded rather
     * than broken.
     */
    fun deliveryStatus(
        context: Context,
        registration: PushRegistrationState = FcmRegistrar.state.value,
    ): PushDeliveryStatus {
        // The in-app switch is checked first, so every system or server problem stays hidden while
        // it is off.
        if (!prefs(context).notifyEnabled) {
            return PushDeliveryStatus(
                ready = false,
                limited = false,
                title = "Уведомления выключены в Aura",
                detail = "Включи переключатель выше, чтобы получать новые сообщения.",
                action = PushStatusAction.None,
            )
        }
        if (!registration.firebaseConfigured) {
            return PushDeliveryStatus(
                ready = false,
                limited = false,
                title = "Фоновая доставка не подключена",
                detail = "В этой сборке нет конфигурации Firebase. После подключения приложение сможет получать push даже без запущенного процесса.",
                action = PushStatusAction.Retry,
            )
        }
        if (!registration.systemNotificationsEnabled) {
            return PushDeliveryStatus(
                ready = false,
                limited = false,
                title = "Android блокирует уведомления",
                detail = "В списке «Уведомления от приложений» включи ползунок Aura. Пока он слева, пуши не придут.",
                action = PushStatusAction.Notifications,
            )
        }
        if (registration.backgroundRestricted) {
            return PushDeliveryStatus(
                ready = false,
                limited = false,
                title = "Фоновая работа запрещена",
                detail = "Android ограничил Aura. Разреши работу в фоне в настройках приложения.",
                action = PushStatusAction.Battery,
            )
        }
        // A token request in progress is reported before the missing-token case, so a fetch in
        // flight isn't shown as a failure.
        if (registration.checkingToken) {
            return PushDeliveryStatus(
                ready = false,
                limited = true,
                title = "Подключаем push…",
                detail = "Получаем защищённый токен этого телефона.",
                action = PushStatusAction.None,
            )
        }
        if (!registration.tokenAvailable) {
            return PushDeliveryStatus(
                ready = false,
                limited = false,
                title = "Push-токен не получен",
                detail = registration.lastError
                    ?: "Проверь интернет и повтори проверку.",
                action = PushStatusAction.Retry,
            )
        }
        if (!registration.registeredOnServer) {
            return PushDeliveryStatus(
                ready = false,
                limited = true,
                title = "Ждём подтверждение сервера",
                detail = registration.lastError
                    ?: "Подключись к Aura — токен зарегистрируется автоматически.",
                action = PushStatusAction.Retry,
            )
        }
        // Compared with false explicitly: an unknown server state (null) passes through, and only
        // a confirmed false blocks.
        if (registration.serverReady == false) {
            return PushDeliveryStatus(
                ready = false,
                limited = false,
                title = "Сервер push не настроен",
                detail = "Телефон готов, но сервер Aura пока не может отправлять FCM.",
                action = PushStatusAction.Retry,
            )
        }
        // Delivery works, but battery optimization may delay it, so ready and limited are both
        // true.
        if (!registration.batteryUnrestricted) {
            return PushDeliveryStatus(
                ready = true,
                limited = true,
                title = "Push работает, возможны задержки",
                detail = "Android экономит батарею. Для максимально быстрой доставки разреши Aura работать без ограничений.",
                action = PushStatusAction.Battery,
            )
        }
        return PushDeliveryStatus(
            ready = true,
            limited = false,
            title = "Уведомления в фоне готовы",
            detail = "Сообщения будут приходить, даже когда Aura убрана из недавних.",
            action = PushStatusAction.None,
        )
    }

    /** Карточка заявки в друзья с кнопками «Принять» и «Отклонить». */
    fun showFriendRequest(context: Context, userId: String, nick: String) {
        // Posts a card with accept and decline actions; a blank nick shows a generic name.
        val name = nick.trim().ifBlank { "Пользователь" }
        showFriendCard(
            context = context,
            notificationId = friendRequestId(userId),
            title = name,
            body = "Хочет добавить вас в друзья",
            actions = listOf(
                friendAction(context, userId, ACTION_ACCEPT_FRIEND, "Принять", 49),
                friendAction(context, userId, ACTION_DECLINE_FRIEND, "Отклонить", 50),
            ),
        )
    }

    /** Карточка об отклонённой заявке в друзья. */
    fun showFriendDeclined(context: Context, userId: String, nick: String) {
        // Uses a separate id from the request card, so it doesn't replace that card, which stays
        // until cancelFriendRequest clears it.
        val name = nick.trim().ifBlank { "Пользователь" }
        showFriendCard(
            context = context,
            notificationId = friendDeclinedId(userId),
            title = name,
            body = "Отклонил заявку в друзья",
            actions = emptyList(),
        )
    }

    /**
     * Blank ids are ignored, since they would still hash to a valid id.
     */
    fun cancelFriendRequest(context: Context, userId: String) {
        if (userId.isBlank()) return
        NotificationManagerCompat.from(context.applicationContext).cancel(friendRequestId(userId))
    }

    /**
     * Distinct prefixes keep request and declined cards for the same user under different ids.
     */
    private fun friendRequestId(userId: String): Int =
        "friend:$userId".hashCode() and 0x7fffffff

    private fun friendDeclinedId(userId: String): Int =
        "friend-no:$userId".hashCode() and 0x7fffffff

    /**
     * Shared poster for friend cards. It has no duplicate filter and no per-chat mute;
     * notifications off or a missing Android 13+ permission abort it. Tapping opens the app's
     * launch activity when one exists, otherwise the card has no tap action.
     */
    private fun showFriendCard(
        context: Context,
        notificationId: Int,
        title: String,
        body: String,
        actions: List<NotificationCompat.Action>,
    ) {
        val app = context.applicationContext
        if (!prefs(app).notifyEnabled) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        ensureChannel(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?.apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
        val content = launch?.let {
            PendingIntent.getActivity(
                app,
                notificationId,
                it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        // DND picks the low-importance channel; otherwise the audible channel is used, whatever
        // the sound pref says.
        val dnd = prefs(app).statusDnd
        val builder = NotificationCompat.Builder(app, if (dnd) CHANNEL_DND else CHANNEL_MESSAGES)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(
                if (dnd) NotificationCompat.PRIORITY_LOW
                else NotificationCompat.PRIORITY_HIGH,
            )
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .apply { if (content != null) setContentIntent(content) }
            .apply { actions.forEach { addAction(it) } }
        runCatching {
            NotificationManagerCompat.from(app).notify(notificationId, builder.build())
        }
    }

    private fun friendAction(
        context: Context,
        userId: String,
        action: String,
        label: String,
        salt: Int,
    ): NotificationCompat.Action {
        val intent = Intent(context, AuraPushActionReceiver::class.java).apply {
            this.action = action
            putExtra(EXTRA_USER_ID, userId)
        }
        // The salt is shifted into the top byte, so accept and decline get different request codes
        // for the same user.
        val pending = PendingIntent.getBroadcast(
            context,
            (userId.hashCode() xor (salt shl 24)) and 0x7fffffff,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Icon 0 gives a text-only action button.
        return NotificationCompat.Action.Builder(0, label, pending).build()
    }

    /** Intent открытия чата в MainActivity. */
    fun chatOpenIntent(context: Context, channelId: String): Intent {
        // A blank id still opens MainActivity, but without a data URI or channel extra.
        val channel = channelId.trim()
        return Intent(context, MainActivity::class.java).apply {
            action = ACTION_OPEN_CHAT
            if (channel.isNotBlank()) {
                // The data URI makes intents for different chats unequal under
                // Intent.filterEquals, which ignores extras. The id is percent-encoded here and
                // decoded again by pathSegments in channelIdFromIntent.
                data = Uri.parse("aura://chat/${Uri.encode(channel)}")
                putExtra(EXTRA_OPEN_CHANNEL, channel)
            }
            // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing MainActivity through
            // onNewIntent instead of creating a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        }
    }

    fun channelIdFromIntent(intent: Intent?): String? {
        if (intent == null) return null
        intent.getStringExtra(EXTRA_OPEN_CHANNEL)?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        intent.getStringExtra("channelId")?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        val data = intent.data ?: return null
        if (data.scheme.equals("aura", ignoreCase = true) && data.host.equals("chat", ignoreCase = true)) {
            return data.pathSegments.firstOrNull()?.trim()?.takeIf { it.isNotBlank() }
        }
        return data.getQueryParameter("pushChannel")?.trim()?.takeIf { it.isNotBlank() }
    }
}
