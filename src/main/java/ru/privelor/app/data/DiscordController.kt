/*
 * Keeps one messenger session and the UI state built from it. At construction a cached snapshot
 * fills the state, and then socket frames flow through handleEvent into small handlers that
 * replace the immutable DiscordUiState through _state.update. Anything written goes first into
 * ChatOutbox and shows as a "local:" message. pumpOutbox and flushOutboxNow send it once
 * sessionReady is true, and the server's message with the same clientId removes the entry and
 * replaces the local copy. messagesMem and MessengerCache hold loaded pages apart from the
 * on-screen list, and extension functions elsewhere in the package work on _state, socket and the
 * internal helpers here.
 */
package ru.privelor.app.data

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.privelor.app.ui.discord.PendingChatAttach

/**
 * The messenger: one session on the Aura socket for the signed-in account, the UI state both looks
 * render, the outbox of what was written offline and the cache that shows chats before the server
 * answers. Screens call its methods; frames from the server arrive in [handleEvent].
 */
class DiscordController(val prefs: AuraPrefs) {
    /** Newest known line of a chat, from a page fetched ahead of opening it. */
    data class PrefetchChatPreview(
        val preview: String,
        val body: String,
        val authorId: String?,
        val activityAt: Long,
    )

    /** An idea sent from settings: an error text, and the time the next one is allowed. */
    data class IdeaSubmitResult(val error: String?, val cooldownUntilMs: Long)

    /**
     * Public so the package's extension functions and lambda classes can write it. Every change
     * goes through update, an atomic compare-and-set, so handlers on IO threads do not overwrite
     * each other's fields.
     */
    val _state = MutableStateFlow(DiscordUiState())
    val state: StateFlow<DiscordUiState> = _state.asStateFlow()
    /**
     * One socket for the controller's lifetime: connect, join and every outgoing frame use it, and
     * its events feed handleEvent.
     */
    val socket = AuraSocket()
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others. IO lets handlers touch
     * disk. stop cancels the scope, and after that anything launched into it does not run.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds every unsent entry, keyed by clientId. Each entry carries a "local:"-prefixed localId,
     * which is the id of its message on screen.
     */
    val chatOutbox = ChatOutbox(prefs.appContext)
    /**
     * Gets the same socket, so call frames share this session; onReady passes it the account's
     * identity and active calls.
     */
    val voiceCalls = VoiceCallManager(prefs.appContext, prefs, socket)

    /** Loaded messages by room id; guarded by itself. */
    val messagesMem = LinkedHashMap<String, List<AuraMessage>>()

    /**
     * True only from a "ready" frame until the next close, error, swipe or stop. This is stricter
     * than socket.isOpen, which is already true before the join is answered. Outbox sends and
     * awaitSession wait on it.
     */
    @Volatile var sessionReady = false
    /**
     * Read and set only under synchronized(this) in pumpOutbox, so at most one pump starts at a
     * time.
     */
    @Volatile var outboxPumpRunning = false
    /**
     * Records that a pump was requested while one was already running.
     */
    @Volatile var outboxPumpAgain = false
    /**
     * Set anew for each shared-media request; a "shared_media" frame with another requestId is
     * dropped in handleEvent.
     */
    @Volatile var sharedMediaRequestId = ""
    /**
     * Replaced on each search keystroke and sort change, so only the newest query's results and
     * sends survive.
     */
    @Volatile var chatSearchRequestId = ""

    /** Attachments shared into a chat from another app, for its composer. */
    val stagedComposerAttach = MutableStateFlow<StagedComposerAttach?>(null)

    /** True once [stop] ran; the application then makes a new controller. */
    @Volatile var stopped = false
        /**
         * Only stop sets it; connect and scheduleReconnect refuse to act once it is true.
         */
        private set

    /**
     * Per room, the ids reported deleted or cached as type "deleted". History pages are filtered
     * against it, so a page fetched before a deletion cannot bring the message back.
     */
    private val deletedIds = ConcurrentHashMap<String, MutableSet<String>>()
    /**
     * Keyed by localId; an entry means that file is uploading now. flushOutboxNow skips such
     * entries, cancelChatUpload cancels them, and uploadAndSend removes its own entry when it
     * ends.
     */
    private val uploadJobs = ConcurrentHashMap<String, Job>()
    /**
     * Foreground flag. It decides whether a close reconnects, whether a sound plays and whether
     * arriving messages count as read.
     */
    private var visible = false
    /**
     * Set by the UI through setReadingAtTail. While it is false, new messages in the open chat
     * raise chatMissedBelow and the unread count instead of being marked read.
     */
    private var readingAtTail = true
    /**
     * At most one pending reconnect; each new schedule cancels the previous one.
     */
    private var reconnectJob: Job? = null
    /**
     * The debounced search of the open chat; each keystroke cancels the previous one.
     */
    private var searchJob: Job? = null

    init {
        // Cached account, chats and friends appear before any server frame, with chats sorted
        // newest activity first, as the server's lists are.
        val cached = MessengerCache.load(prefs)
        _state.update {
            it.copy(
                me = cached.me,
                dms = cached.dms.sortedWith(DmLastActivityComparator()),
                friends = cached.friends,
                preferredInterface = prefs.preferredInterface ?: it.preferredInterface,
                peerReadAtByChannel = MessengerCache.loadPeerReadAt(prefs),
                lastSeenByUserId = MessengerCache.loadLastSeen(prefs),
            )
        }
        // The feed cache is parsed off the main thread, so the first chat opened doesn't wait for it.
        scope.launch { MessengerCache.warmupMessages(prefs) }
        // Subscribed before connecting: the socket replays nothing, so a fast open would be lost.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { socket.events.collect(EnsureEventsCollector(this@DiscordController)) }
        // connect returns early without a stored session. A controller built before sign-in
        // therefore stays disconnected until a later call such as onForeground.
        connect()
    }

    // ---------- session ----------

    private fun connect() {
        // A stopped controller, a missing session or an already open socket leave everything
        // unchanged. That lets foreground, focus, push and send paths all call connect freely.
        if (stopped || !prefs.hasSession || socket.isOpen) return
        // The header shows Connecting until "ready" sets Connected or a close sets WaitingNetwork.
        _state.update { it.copy(conn = ConnState.Connecting) }
        socket.connect()
    }

    /**
     * handleEvent calls this on every _socket_open, so each reconnect joins again with the current
     * prefs. The status is "dnd" when prefs.statusDnd is set and "active" otherwise.
     */
    private fun join() {
        socket.join(
            prefs.nick.orEmpty(),
            prefs.deviceId,
            prefs.preferredInterface.orEmpty(),
            if (prefs.statusDnd) "dnd" else "active",
            prefs.inviteAuthToken.orEmpty(),
        )
    }

    fun onForeground() {
        // Set before connecting, so the close handler and scheduleReconnect already see the app as
        // visible.
        visible = true
        // runCatching keeps a refused service start from breaking the return to the foreground.
        runCatching {
            prefs.appContext.startService(Intent(prefs.appContext, AuraTaskWatchService::class.java))
        }
        // An open socket only needs the presence change. Otherwise connect, and join announces the
        // status.
        if (socket.isOpen) socket.send("presence") { put("presence", "active") } else connect()
    }

    fun onBackground() {
        visible = false
        // Sent even when the socket is closed; the result is not checked.
        socket.send("presence") { put("presence", "idle") }
        // Saved here so the next cold start shows the chat list as it was when the app left.
        persistCache()
    }

    fun onWindowFocusGained() {
        if (!socket.isOpen) connect()
        // markRoomRead itself returns unless a chat is open and scrolled to its tail.
        markRoomRead()
    }

    /** A push arrived: a visible app reconnects at once, so the socket delivers the message too. */
    fun reconnectIfVisible() {
        if (visible && !socket.isOpen) connect()
    }

    /** The task was swiped away: what is unsent stays in the outbox, and the socket closes. */
    fun onSwipedFromRecents() {
        // visible is cleared first. If the disconnect produces a _socket_closed frame,
        // scheduleReconnect then reconnects only while the outbox still holds entries.
        visible = false
        persistCache()
        sessionReady = false
        // The pending reconnect is cancelled before the socket closes, so an earlier schedule
        // cannot reopen it.
        reconnectJob?.cancel()
        socket.disconnect()
        _state.update { it.copy(conn = ConnState.Idle) }
    }

    fun stop() {
        // Set first, so connect and scheduleReconnect do nothing from here on.
        stopped = true
        // The call is hung up before the manager shuts down, so the peer is told the call ended.
        voiceCalls.hangup()
        voiceCalls.shutdown()
        sessionReady = false
        socket.disconnect()
        // Ends the event collector and every running upload or send; frames arriving later are not
        // handled.
        scope.cancel()
        _state.update { it.copy(conn = ConnState.Idle) }
    }

    fun registerFcmToken(token: String) {
        // Before the session is ready nothing is sent here; onReady asks FcmRegistrar to flush its
        // tokens through the socket.
        if (sessionReady) socket.send("fcm_register") { put("token", token) }
    }

    fun unregisterFcmToken(token: String) {
        // Sent without waiting for sessionReady.
        socket.send("fcm_unregister") { put("token", token) }
    }

    /**
     * A fixed 2-second wait, not a growing one. A burst of close and error frames leaves one
     * attempt, because each call cancels the previous job.
     */
    private fun scheduleReconnect() {
        if (stopped || !prefs.hasSession) return
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(2_000)
            // A background app with an empty outbox stays disconnected until foreground, focus or
            // a push calls connect.
            if (visible || chatOutbox.all().isNotEmpty()) connect()
        }
    }

    /** After a chat loads, a session that dropped meanwhile is joined again. */
    internal fun wakeJoinProbe() {
        if (!socket.isOpen) connect()
    }

    // ---------- server frames ----------

    suspend fun handleEvent(ev: JSONObject) {
        // Dispatch on the frame's "type"; types not listed are ignored.
        when (ev.optString("type")) {
            "_socket_open" -> join()
            "_socket_closed", "_socket_error" -> {
                // Cleared first, so outbox sends and awaitSession wait instead of writing into a
                // dead socket.
                sessionReady = false
                _state.update { it.copy(conn = ConnState.WaitingNetwork) }
                scheduleReconnect()
            }
            "registration_required" -> _state.update { it.copy(registrationRequired = true) }
            "ready" -> onReady(ev)
            "presence" -> onPresence(ev)
            "friends" -> _state.update { it.withFriends(ev) }
            "dms" -> {
                // The server's list replaces the local one. keepNewerPreview keeps a preview taken
                // from a message newer than this snapshot, so a late "dms" frame cannot roll a
                // chat back.
                _state.update { s ->
                    val fresh = ev.optJSONArray("dms").toDmList().map { materializeAvatars(it) }
                    // An open group's title follows a rename.
                    val open = fresh.firstOrNull { it.id == s.chatDmId && it.isGroupChat }
                    // The open chat's title changes only when it is a group found in the frame;
                    // otherwise the current title stays.
                    s.copy(dms = fresh.map { d -> keepNewerPreview(d, s.dms) }.sortedWith(mergeDmListOrder()), chatTitle = open?.name ?: s.chatTitle)
                }
                // A chat opened from a notification may only now be in the list, so persisting is
                // followed by a check for the pending channel.
                persistCache()
                openPendingChannel()
            }
            "room_opened" -> onRoomOpened(ev)
            "history" -> onHistory(ev)
            "message" -> ev.optJSONObject("message")?.optMessage()?.let { onMessage(it) }
            "message_updated" -> ev.optJSONObject("message")?.optMessage()?.let { onMessageUpdated(it) }
            "message_deleted" -> onMessageDeleted(ev.optString("roomId"), ev.optString("messageId"))
            "read" -> onPeerRead(ev)
            "typing" -> onTyping(ev)
            "search_results" -> if (ev.optString("requestId") == chatSearchRequestId) {
                // Results replace the hits completely; the requestId check above drops the answers
                // of older queries.
                _state.update {
                    it.copy(
                        chatSearchHits = ev.optJSONArray("hits").toMessageList(),
                        chatSearchTotal = ev.optInt("total"),
                        chatSearchSearching = false,
                    )
                }
            }
            "message_readers" -> _state.update {
                // Applied only while the readers sheet still waits for this message. A blank error
                // becomes null.
                if (it.messageReadersMessageId != ev.optString("messageId")) it
                else it.copy(
                    messageReaders = ev.optJSONArray("readers").toMessageReaderList(),
                    messageReadersLoading = false,
                    messageReadersError = ev.optString("error").ifBlank { null },
                )
            }
            "user_search" -> onUserSearch(ev)
            "channel_search" -> _state.update {
                it.copy(tgChannelsResults = ev.optJSONArray("channels").toChannelHitList(), tgChannelsSearching = false)
            }
            "friend_request_result" -> onFriendRequestResult(ev)
            "group_created" -> {
                // The spinner stops whether or not the frame carries a chat.
                _state.update { it.copy(creatingGroup = false) }
                // The new group is put first in the list and opened at once.
                ev.optJSONObject("dm")?.optDm()?.let { dm -> upsertDm(dm); openDm(dm) }
            }
            "shared_media" -> if (ev.optString("requestId") == sharedMediaRequestId) {
                // Checked twice: the requestId must be the newest, and the room must be the one
                // the sheet shows. The merge keeps what RequestSharedMediaLambda already added
                // from memory.
                _state.update {
                    if (it.sharedMediaRoomId != ev.optString("roomId")) it
                    else it.copy(
                        sharedMedia = mergeSharedMedia(it.sharedMedia, ev.optJSONArray("messages").toMessageList()),
                        sharedMediaLoading = false,
                    )
                }
            }
            "fcm_registered" -> FcmRegistrar.onServerRegistration(
                prefs.appContext,
                ev.optBoolean("stored"),
                ev.optBoolean("serverReady"),
            )
            "error" -> {
                // The message text is preferred, and the code is used when the text is blank.
                val text = ev.optString("message").ifBlank { ev.optString("code") }
                // Both spinners stop, because the error may answer a group creation or a friend
                // request.
                _state.update { it.copy(error = text, creatingGroup = false, addFriendSending = false) }
            }
        }
    }

    /**
     * Runs once per join. It rebuilds the state from the server, re-registers push, reopens the
     * open chat and starts the outbox. sessionReady turns true before the pump, which is the last
     * step.
     */
    private fun onReady(ev: JSONObject) {
        val me = ev.optJSONObject("me")?.optUser()
        val dms = ev.optJSONArray("dms").toDmList().map { materializeAvatars(it) }
        val lastSeen = ev.optJSONObject("lastSeen")
        val unread = ev.optJSONArray("unread")
        // unreadDms comes only from this frame. Entries with a zero count and the chat on screen
        // are dropped, so [{a,3},{b,0},{open,2}] leaves only a.
        _state.update { s ->
            val seen = s.lastSeenByUserId.toMutableMap()
            // Each server time is merged into the cached map, keeping the newer one and skipping
            // the own account.
            lastSeen?.keys()?.forEach { id -> mergeLastSeenInto(seen, id, lastSeen.optLong(id), me?.id) }
            s.withFriends(ev).copy(
                conn = ConnState.Connected,
                error = null,
                registrationRequired = false,
                me = me ?: s.me,
                dms = dms.map { d -> keepNewerPreview(d, s.dms) }.sortedWith(DmLastActivityComparator()),
                preferredInterface = ev.optString("preferredInterface").ifBlank { s.preferredInterface },
                lastSeenByUserId = seen,
                unreadDms = (0 until (unread?.length() ?: 0)).mapNotNull { i ->
                    unread?.optJSONObject(i)?.let { UnreadDm(it.optString("channelId"), it.optInt("count")) }
                }.filter { it.count > 0 && it.channelId != s.room?.id },
            )
        }
        // Also updates the call manager's identity, so calls show the current nick.
        me?.let { AvatarStore.remember(prefs.appContext, it); voiceCalls.updateIdentity(it.id, it.nick) }
        AvatarStore.rememberAll(prefs.appContext, _state.value.friends)
        // The photo picked at sign-up waits in prefs as a data URL until the account's first session.
        prefs.avatarUri?.takeIf { it.startsWith("data:") }?.let { photo ->
            scope.launch {
                // Any result but Ok leaves the data URL in prefs, so the next "ready" tries the
                // upload again.
                val up = AuraApi.uploadAvatar(prefs.deviceId, photo) as? AuraApi.AvatarResult.Ok ?: return@launch
                prefs.avatarUri = up.avatarUrl
                SaveUserSettingsRemoteLambda(this@DiscordController, up.avatarUrl).run()
            }
        }
        // Calls already running are handed to the call manager, and the manager is told whether
        // this session joined a live call.
        voiceCalls.ingestActiveVoiceCalls(ev.optJSONArray("activeVoiceCalls"))
        voiceCalls.onJoinedLiveCall(ev.has("liveCallId"), ev.optString("liveCallId"))
        // Set after the state is rebuilt and before the pump. flushOutboxNow marks every entry as
        // awaiting network while this is false.
        sessionReady = true
        persistCache()
        // Tokens that arrived while no session was up go out now.
        FcmRegistrar.flushToSocket { token -> socket.send("fcm_register") { put("token", token) } }
        // The open chat asks for its page again; the header says so until it comes.
        _state.value.room?.id?.let { roomId ->
            _state.update { it.copy(chatRefreshing = true) }
            // The server no longer knows which room this device has open after a reconnect, so it
            // is asked for the page again.
            socket.send("open_room") { put("roomId", roomId) }
        }
        // Prefetch runs before the pending chat opens and before the pump.
        prefetchRecentChats()
        openPendingChannel()
        pumpOutbox()
    }

    /** Friends and requests as [ev] lists them; the "sent" marks follow its pending list. */
    private fun DiscordUiState.withFriends(ev: JSONObject): DiscordUiState {
        // The server's pending list decides the "sent" marks. Ids marked locally by
        // sendFriendRequestToUser are replaced by it on the next friends frame.
        val pending = ev.optJSONArray("pending").toUserList()
        val sentIds = pending.map { it.id }.toSet()
        return copy(
            friends = ev.optJSONArray("friends").toUserList(),
            incoming = ev.optJSONArray("incoming").toUserList(),
            pending = pending,
            addFriendSentIds = sentIds,
            addFriendSentNicks = pending.map { it.nick }.toSet(),
            // A request withdrawn or answered takes its "Заявка отправлена" with it.
            addFriendFeedback = addFriendFeedback.takeIf { addFriendFeedbackError || sentIds.containsAll(addFriendSentIds) },
        )
    }

    private fun onPresence(ev: JSONObject) {
        val id = ev.optString("userId")
        // Defaults to "offline" when the frame has none.
        val presence = ev.optString("presence", "offline")
        // online is taken from the frame when present, and otherwise from whether presence is
        // "offline".
        val online = ev.optBoolean("online", presence != "offline")
        // Applies only to the user named in the frame. lastSeen and statusMode keep their old
        // values when the frame lacks them.
        fun AuraUser.patched() = if (this.id != id) this else copy(
            presence = presence,
            online = online,
            statusMode = ev.optString("statusMode").ifBlank { statusMode },
            lastSeen = ev.optLong("lastSeen", lastSeen),
        )
        _state.update { s ->
            val seen = s.lastSeenByUserId.toMutableMap()
            // A missing lastSeen reads as 0, and mergeLastSeenInto ignores values of 0 or below.
            mergeLastSeenInto(seen, id, ev.optLong("lastSeen"), s.me?.id)
            val idle = s.idleSinceByUserId.toMutableMap()
            // putIfAbsent keeps the time the user first went idle, so repeated idle frames do not
            // reset it. Any other presence clears the entry.
            if (presence == "idle") idle.putIfAbsent(id, System.currentTimeMillis()) else idle.remove(id)
            s.copy(
                friends = s.friends.map { it.patched() },
                members = s.members.map { it.patched() },
                dms = s.dms.map { d -> d.copy(members = d.members.map { it.patched() }) },
                lastSeenByUserId = seen,
                idleSinceByUserId = idle,
            )
        }
    }

    private fun openPendingChannel() {
        // The id stays in prefs until the chat list contains it. onReady and every "dms" frame try
        // again.
        val pending = prefs.pendingOpenChannelId ?: return
        if (_state.value.dms.any { it.channelId == pending }) {
            prefs.setPendingOpenChannelId(null)
            openChannel(pending)
        }
    }

    // ---------- chats ----------

    fun openDm(dm: AuraDm) {
        // A chat without a channel id cannot be opened, so nothing changes.
        val channelId = dm.channelId?.takeIf { it.isNotBlank() } ?: return
        val meId = _state.value.me?.id
        val peerId = dmPeerId(dm, meId)
        // Memory first, then the disk cache. The chat shows before the server's page arrives.
        val cached = synchronized(messagesMem) { messagesMem[channelId] } ?: MessengerCache.loadMessages(prefs, channelId)
        // Every per-chat field is reset, so nothing from the previous chat leaks in. messages
        // start empty and are filled from the cached list below.
        _state.update { s ->
            s.copy(
                pane = DiscordPane.Chat,
                room = AuraRoom(channelId, dm.name),
                chatTitle = if (dm.isGroupChat || dm.isSaved || dm.isOfficial) dm.name
                else dm.members.firstOrNull { it.id == peerId }?.nick ?: dm.name,
                chatAvatarUrl = if (dm.isOfficial) null else resolveDmAvatar(dm, meId, s.friends),
                chatPeerId = peerId,
                chatOfficial = dm.isOfficial,
                chatIsGroup = dm.isGroupChat,
                chatDmId = dm.id,
                members = dm.members,
                messages = emptyList(),
                draft = s.draftsByChannel[channelId].orEmpty(),
                replyTo = null,
                peerTypingNick = null,
                peerComposerActivity = null,
                historyHasMore = false,
                historyLoading = false,
                roomPins = emptyList(),
                chatSearchQuery = "",
                chatSearchHits = emptyList(),
                chatSearchTotal = 0,
                unreadDividerMessageId = null,
                unreadDividerPending = s.unreadDms.any { it.channelId == channelId },
                chatLoading = true,
                chatMissedBelow = 0,
            )
        }
        // Only direct chats have a peer; group, saved and official chats get only applyOpenDm.
        if (peerId != null) applyCachedDm(peerId, cached, channelId)
        applyOpenDm(channelId, cached)
        // A newly opened chat counts as read at its tail until the list reports otherwise.
        readingAtTail = true
        // The send result is ignored. If the socket is down, onReady sends open_room again for the
        // open room.
        socket.send("open_room") { put("roomId", channelId) }
        // Notifications of this chat are removed once it is on screen.
        AuraNotify.cancelForChannel(prefs.appContext, channelId)
        if (!socket.isOpen) connect()
    }

    fun openChannel(channelId: String) {
        // Matches either the channel id or the chat id.
        val dm = _state.value.dms.firstOrNull { it.channelId == channelId || it.id == channelId }
        // An unknown id waits in prefs until openPendingChannel finds it in a later chat list.
        if (dm != null) openDm(dm) else prefs.setPendingOpenChannelId(channelId)
    }

    /** A notification's chat: opened with its unread divider. */
    fun openUnreadChannel(channelId: String) = openChannel(channelId)

    fun backToHome() {
        // Sent before the state is cleared, because the room id is read from it.
        _state.value.room?.id?.let { socket.send("leave_room") { put("roomId", it) } }
        // Saved on leaving a chat, so the next start shows the current previews.
        persistCache()
        _state.update {
            it.copy(
                pane = DiscordPane.Home,
                room = null,
                messages = emptyList(),
                replyTo = null,
                chatPeerId = null,
                chatDmId = null,
                chatIsGroup = false,
                unreadDividerMessageId = null,
                chatSearchQuery = "",
                chatSearchHits = emptyList(),
            )
        }
    }

    private suspend fun onRoomOpened(ev: JSONObject) {
        val roomId = ev.optString("roomId")
        val dm = ev.optJSONObject("dm")?.optDm()
        val messages = ev.optJSONArray("messages").toMessageList()
        // Room-level fields apply only while that room is still open. The messages still go to
        // loadChannelOpened.
        if (_state.value.room?.id == roomId) {
            _state.update {
                it.copy(
                    historyHasMore = ev.optBoolean("hasMore"),
                    members = ev.optJSONArray("members")?.toUserList() ?: it.members,
                    roomPins = ev.optJSONArray("pins")?.toMessageList() ?: it.roomPins,
                    peerReadAtByChannel = it.peerReadAtByChannel + (roomId to ev.optLong("peerReadAt")),
                )
            }
        }
        // The chat and its messages are handed on even if the user has left the room meanwhile.
        loadChannelOpened(dm, null, roomId, messages)
        persistCacheAfterOpen()
        // Read is sent only when the room is on screen at its tail.
        markRoomRead()
    }

    /** Asks for the page before the oldest loaded message; false when there is none or one is loading. */
    fun loadOlderHistory(): Boolean {
        val s = _state.value
        val roomId = s.room?.id ?: return false
        // While a page is loading, or once the server said there is no more, nothing is asked.
        if (!s.historyHasMore || s.historyLoading) return false
        // Local messages have no server id, so the cursor is the oldest message the server knows.
        val oldest = s.messages.firstOrNull { !it.id.startsWith("local:") } ?: return false
        _state.update { it.copy(historyLoading = true) }
        return socket.send("history") {
            put("roomId", roomId)
            put("before", oldest.id)
            put("limit", 40)
        }.also { sent -> if (!sent) _state.update { it.copy(historyLoading = false) } }
    }

    private fun onHistory(ev: JSONObject) {
        val roomId = ev.optString("roomId")
        // Tombstoned ids are dropped, so a page that was in flight during a deletion cannot
        // restore the message.
        val page = ev.optJSONArray("messages").toMessageList().filterNot { isDeletedId(roomId, it.id) }
        val known = synchronized(messagesMem) { messagesMem[roomId] }.orEmpty()
        // Memory and the disk copy get the union by id. The disk write runs in the background.
        val merged = mergeMessages(known, page)
        rememberMessages(roomId, merged)
        scope.launch { MessengerCache.saveMessages(prefs, roomId, merged) }
        // The open room also gets the unsent outbox entries stitched back in, so a page does not
        // hide them.
        if (_state.value.room?.id == roomId) {
            _state.update { s ->
                if (s.room?.id != roomId) return@update s
                // An "around" page from a jump is not the oldest page, so it keeps the current
                // hasMore.
                s.copy(
                    messages = stitchOutbox(roomId, mergeMessages(s.messages, page)),
                    historyHasMore = if (ev.has("around")) s.historyHasMore else ev.optBoolean("hasMore"),
                    historyLoading = false,
                )
            }
        } else if (ev.optBoolean("prefetch")) {
            // A page with only system messages yields no preview.
            val last = page.lastOrNull { !it.isSystem } ?: return
            val dm = _state.value.dms.firstOrNull { it.channelId == roomId }
            val preview = PrefetchChatPreview(
                preview = dmListPreviewFromMessages(page, dm?.isGroupChat == true, _state.value.me?.id),
                body = last.previewSnippet(),
                authorId = last.userId,
                activityAt = last.createdAt,
            )
            scope.launch {
                PrefetchRecentChatsLambda(this@DiscordController, linkedMapOf(roomId to preview), linkedMapOf()).run()
            }
        }
    }

    /** The newest chats' last pages are fetched ahead, so their previews and feeds are current. */
    private fun prefetchRecentChats() {
        // The first 6 chats in current order, that is the most recent ones, each asked for their
        // last 40 messages. The prefetch flag routes the answer to the preview path of onHistory.
        _state.value.dms.filter { !it.channelId.isNullOrBlank() }.take(6).forEach { dm ->
            socket.send("history") {
                put("roomId", dm.channelId)
                put("limit", 40)
                put("prefetch", true)
            }
        }
    }

    // ---------- messages ----------

    private fun onMessage(msg: AuraMessage) {
        val roomId = msg.roomId
        val meId = _state.value.me?.id
        val own = sameAuraUserId(msg.userId, meId)
        // The server's message carries the clientId it was sent with, and that ends the outbox
        // entry.
        msg.clientId?.let { chatOutbox.remove(it) }
        val known = synchronized(messagesMem) { messagesMem[roomId] }.orEmpty()
        // Any earlier copy with this clientId is dropped first, so the message is stored once.
        rememberMessages(roomId, mergeMessages(known.filterNot { it.clientId != null && it.clientId == msg.clientId }, listOf(msg)))
        val open = _state.value.room?.id == roomId
        _state.update { s ->
            val dm = s.dms.firstOrNull { it.channelId == roomId }
            // The list line is built from this message alone.
            val line = dmListPreviewFromMessages(listOf(msg), dm?.isGroupChat == true, meId)
            val dms = s.dms.map { d ->
                if (d.channelId != roomId) d
                else d.copy(
                    lastPreview = line,
                    lastPreviewBody = msg.previewSnippet(),
                    lastPreviewAuthorId = msg.userId,
                    lastActivityAt = maxOf(d.lastActivityAt, msg.createdAt),
                )
            }.sortedWith(DmLastActivityComparator())
            // The count stays the same for own messages, and for the open chat read at its tail
            // while visible. Otherwise it goes up by one, so a closed chat at 2 goes to 3.
            val unread = if (open && readingAtTail && visible || own) s.unreadDms else {
                val current = s.unreadDms.firstOrNull { it.channelId == roomId }?.count ?: 0
                s.unreadDms.filterNot { it.channelId == roomId } + UnreadDm(roomId, current + 1)
            }
            // A message ends its author's typing indicator in that room.
            val typing = s.typingByRoom[roomId]?.minus(msg.userId)
            s.copy(
                dms = dms,
                unreadDms = unread,
                // Counted while the reader is away from the tail of the open chat.
                chatMissedBelow = if (open && !own && !readingAtTail) s.chatMissedBelow + 1 else s.chatMissedBelow,
                typingByRoom = if (typing == null) s.typingByRoom else s.typingByRoom + (roomId to typing),
                peerTypingNick = if (open && sameAuraUserId(msg.userId, s.chatPeerId)) null else s.peerTypingNick,
                messages = if (!open) s.messages else {
                    val withoutLocal = s.messages.filterNot { it.clientId != null && it.clientId == msg.clientId }
                    mergeMessages(withoutLocal, listOf(msg), handleEventOrder())
                },
            )
        }
        // A sound plays only for another chat that is not muted, while the app is visible.
        if (!open && !own && !prefs.isChatNotifyMuted(roomId) && visible) {
            AuraNotify.playMessageSound(prefs.appContext)
        }
        if (open && !own) {
            // At the tail the new message is read at once. Higher up, the unread divider marks it.
            if (readingAtTail && visible) markRoomRead() else ensureLiveUnreadDivider(roomId)
        }
        if (!open && !own) prefs.markChatReadAt(roomId, 0L)
    }

    private fun onMessageUpdated(msg: AuraMessage) {
        val roomId = msg.roomId
        val updated = synchronized(messagesMem) {
            // Only a room already in memory is updated; otherwise updated is null.
            messagesMem[roomId]?.map { if (it.id == msg.id) msg else it }?.also { messagesMem[roomId] = it }
        }
        // The list line changes only when the edited message is the room's last one.
        if (updated?.lastOrNull()?.id == msg.id) refreshDmPreview(roomId, updated)
        _state.update { s ->
            if (s.room?.id != roomId) return@update s
            // A pinned message is removed and added back only if it is still pinned, keeping pins
            // in pinnedAt order.
            s.copy(
                messages = s.messages.map { if (it.id == msg.id) msg else it },
                roomPins = (s.roomPins.filterNot { it.id == msg.id } + listOfNotNull(msg.takeIf { it.pinned }))
                    .sortedBy { it.pinnedAt },
                chatSearchHits = s.chatSearchHits.map { if (it.id == msg.id) msg else it },
            )
        }
    }

    private fun onMessageDeleted(roomId: String, messageId: String) {
        // Tombstoned before anything else, so a history page handled later cannot bring the
        // message back.
        deletedIds.getOrPut(roomId) { ConcurrentHashMap.newKeySet() }.add(messageId)
        var wasLast = false
        val remaining = synchronized(messagesMem) {
            // Read under the same lock before the message is filtered out; afterwards the last
            // message would be a different one.
            wasLast = messagesMem[roomId]?.lastOrNull()?.id == messageId
            messagesMem[roomId]?.filterNot { it.id == messageId }?.also { messagesMem[roomId] = it }
        }
        if (wasLast) refreshDmPreview(roomId, remaining.orEmpty())
        _state.update { s ->
            if (s.room?.id != roomId) return@update s
            s.copy(
                messages = applyDeletedReplyMarkers(roomId, s.messages.filterNot { it.id == messageId }),
                roomPins = s.roomPins.filterNot { it.id == messageId },
                replyTo = s.replyTo?.takeIf { it.id != messageId },
            )
        }
        // The disk copy is saved only when the room was in memory.
        remaining?.let { scope.launch { MessengerCache.saveMessages(prefs, roomId, it) } }
    }

    /** The chat list's line of [roomId] after its last message was edited or deleted. */
    private fun refreshDmPreview(roomId: String, messages: List<AuraMessage>) = _state.update { s ->
        val last = messages.lastOrNull()
        // With no messages left, the preview and body become empty strings and the author becomes
        // null.
        s.copy(
            dms = s.dms.map { d ->
                if (d.channelId != roomId) d
                else d.copy(
                    lastPreview = dmListPreviewFromMessages(messages, d.isGroupChat, s.me?.id),
                    lastPreviewBody = last?.previewSnippet().orEmpty(),
                    lastPreviewAuthorId = last?.userId,
                )
            },
        )
    }

    fun setDraft(text: String) {
        _state.update { s ->
            val roomId = s.room?.id
            // A blank text removes the chat's stored draft. With no room open, only the composer
            // field changes.
            s.copy(
                draft = text,
                draftsByChannel = if (roomId == null) s.draftsByChannel
                else if (text.isBlank()) s.draftsByChannel - roomId else s.draftsByChannel + (roomId to text),
            )
        }
    }

    fun startReply(message: AuraMessage) {
        _state.update {
            it.copy(
                replyTo = AuraReplyTo(
                    id = message.id,
                    userId = message.userId,
                    nick = message.nick,
                    avatarUrl = message.avatarUrl,
                    text = if (message.isCallSystem) callReplyLabel(message, sameAuraUserId(message.userId, _state.value.me?.id)) else message.text,
                    hasAttachment = message.attachment != null,
                    attachmentMime = message.attachment?.mime,
                    attachmentName = message.attachment?.name,
                ),
            )
        }
    }

    fun clearReply() = _state.update { it.copy(replyTo = null) }

    /** Sends the composer's draft, with the files shared into this chat; an empty draft alone sends nothing. */
    fun sendMessage() {
        val s = _state.value
        val roomId = s.room?.id ?: return
        // Files staged for this chat are sent with the draft as their caption. The staging is
        // cleared first, so a second tap sends nothing twice.
        stagedComposerAttach.value?.takeIf { it.channelId == roomId }?.let { staged ->
            stagedComposerAttach.value = null
            return sendChatAttachments(staged.uris)
        }
        // Trimmed and cut to the message limit; text that is blank after trimming sends nothing.
        val text = s.draft.trim().take(AuraLimits.MESSAGE)
        if (text.isEmpty()) return
        queue(roomId, text, "text", replyTo = s.replyTo)
        _state.update { it.copy(draft = "", replyTo = null, draftsByChannel = it.draftsByChannel - roomId) }
        // Tells the chat that typing stopped.
        setComposerActivity(roomId, false)
    }

    /** A reply typed into a notification: sent through the outbox once the session is up. */
    fun sendFromNotification(channelId: String, text: String): Boolean {
        if (channelId.isBlank() || text.isBlank()) return false
        // No reply quote, because a notification has no composer.
        queue(channelId, text.trim().take(AuraLimits.MESSAGE), "text", replyTo = null)
        // Blocks the calling thread for up to 15 seconds. It returns true once the room's outbox
        // is empty, that is after the server echoed the send.
        return awaitSession { chatOutbox.forRoom(channelId).isEmpty() }
    }

    fun markReadFromNotification(channelId: String): Boolean {
        if (channelId.isBlank()) return false
        return awaitSession {
            socket.send("read") {
                put("roomId", channelId)
                // The read time is the current time, not a message time. Unread is cleared only if
                // the frame was sent.
                put("readAt", System.currentTimeMillis())
            }.also { if (it) clearUnread(channelId) }
        }
    }

    fun acceptFriendFromNotification(userId: String): Boolean =
        userId.isNotBlank() && awaitSession { socket.send("friend_accept") { put("userId", userId) } }

    fun rejectFriendFromNotification(userId: String): Boolean =
        userId.isNotBlank() && awaitSession { socket.send("friend_reject") { put("userId", userId) } }

    /** Runs [block] once the session is ready, connecting first; gives up after 15 s. */
    private fun awaitSession(block: () -> Boolean): Boolean {
        // Polls every 50 ms until the session is ready or 15 seconds have passed since the call,
        // and blocks the calling thread meanwhile.
        connect()
        val deadline = System.currentTimeMillis() + 15_000
        while (!sessionReady && System.currentTimeMillis() < deadline) Thread.sleep(50)
        if (!sessionReady) return false
        val result = AtomicBoolean(false)
        val done = CountDownLatch(1)
        // The block runs on the scope, and the wait for it is capped at 5 seconds.
        scope.launch { runAndCountDown(result, block, done) }
        done.await(5, TimeUnit.SECONDS)
        if (result.get()) return true
        // An outbox send is confirmed by the server's echo, which empties the room's outbox.
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            if (block()) return true
        }
        return false
    }

    /** A push for the room on screen is not shown while the app is visible and reading it. */
    fun shouldSuppressPushForRoom(channelId: String): Boolean =
        visible && channelId.isNotBlank() && _state.value.room?.id == channelId && _state.value.pane == DiscordPane.Chat

    fun editMessage(messageId: String, text: String) {
        val roomId = _state.value.room?.id ?: return
        // Trimmed and cut to the limit; the change shows once the server sends message_updated.
        val clean = text.trim().take(AuraLimits.MESSAGE)
        if (clean.isEmpty()) return
        socket.send("edit_message") {
            put("roomId", roomId)
            put("messageId", messageId)
            put("text", clean)
        }
    }

    fun deleteMessage(messageId: String) {
        val roomId = _state.value.room?.id ?: return
        // The server does not know a local id, so deleting it means cancelling its upload and
        // outbox entry.
        if (messageId.startsWith("local:")) {
            cancelChatUpload(messageId)
            return
        }
        socket.send("delete_message") {
            put("roomId", roomId)
            put("messageId", messageId)
        }
    }

    fun forwardMessage(messageId: String, fromChatId: String, toChatId: String) {
        // Not bound to the open room: both rooms are named in the frame.
        socket.send("forward_message") {
            put("messageId", messageId)
            put("fromRoomId", fromChatId)
            put("toRoomId", toChatId)
        }
    }

    fun setMessagePinned(messageId: String, pinned: Boolean) = roomFrame("pin_message") {
        put("messageId", messageId)
        put("pinned", pinned)
    }

    fun toggleReaction(messageId: String, emoji: String) = roomFrame("react") {
        put("messageId", messageId)
        put("emoji", emoji)
    }

    fun markVoicePlayed(roomId: String, messageId: String) {
        socket.send("voice_played") {
            // A blank room id falls back to the open room.
            put("roomId", roomId.ifBlank { _state.value.room?.id.orEmpty() })
            put("messageId", messageId)
        }
    }

    /** A poll of 2 to 10 non-blank options; [durationSec] 0 keeps it open. */
    fun createPoll(question: String, options: List<String>, durationSec: Int) {
        val q = question.trim()
        // Options are trimmed, and blank ones and duplicates are dropped; at most 10 are kept. For
        // example ["a"," a ","","b"] becomes ["a","b"].
        val opts = options.map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(10)
        if (!pollIsComplete(q, opts)) {
            _state.update { it.copy(error = "Нужен вопрос и хотя бы два варианта") }
            return
        }
        roomFrame("create_poll") {
            // The question is cut to 300 characters.
            put("question", q.take(300))
            put("options", JSONArray(opts))
            // A negative duration is sent as 0.
            put("durationSec", durationSec.coerceAtLeast(0))
        }
    }

    fun votePoll(messageId: String, answerId: String) = roomFrame("vote_poll") {
        put("messageId", messageId)
        put("optionId", answerId)
    }

    fun requestMessageReaders(messageId: String, channelId: String?) {
        // An explicit channel wins, then the open room; with neither, nothing happens.
        val roomId = channelId?.takeIf { it.isNotBlank() } ?: _state.value.room?.id ?: return
        _state.update {
            // Records which message is awaited, so handleEvent ignores readers that belong to
            // another message.
            it.copy(messageReadersMessageId = messageId, messageReadersLoading = true, messageReaders = emptyList(), messageReadersError = null)
        }
        socket.send("message_readers") {
            put("roomId", roomId)
            put("messageId", messageId)
        }
    }

    fun clearMessageReaders() = _state.update {
        it.copy(messageReaders = emptyList(), messageReadersMessageId = null, messageReadersLoading = false, messageReadersError = null)
    }

    private fun roomFrame(type: String, build: JSONObject.() -> Unit) {
        // With no room open, nothing is sent and no error is shown.
        val roomId = _state.value.room?.id ?: return
        val sent = socket.send(type) {
            put("roomId", roomId)
            build()
        }
        // A frame that could not be sent shows the no-connection error.
        if (!sent) scope.launch { showNoConnection() }
    }

    // ---------- search and jump ----------

    fun scheduleChatSearch(query: String) {
        val roomId = _state.value.room?.id ?: return
        val trimmed = query.trim()
        // A new id for every keystroke. runChatSearch and handleEvent compare against it, so older
        // queries neither send nor fill the hits.
        val requestId = UUID.randomUUID().toString()
        chatSearchRequestId = requestId
        // The untrimmed query stays in the field. A blank query clears the hits, and the pending
        // job sees the changed id and sends nothing.
        _state.update { it.copy(chatSearchQuery = query, chatSearchSearching = trimmed.isNotEmpty(), chatSearchHits = if (trimmed.isEmpty()) emptyList() else it.chatSearchHits) }
        if (trimmed.isEmpty()) return
        searchJob?.cancel()
        // runChatSearch waits 180 ms before sending, so fast typing sends only the last query.
        searchJob = scope.launch { runChatSearch(false, requestId, roomId, trimmed, _state.value.chatSearchSort) }
    }

    fun setChatSearchSort(sort: String) {
        _state.update { it.copy(chatSearchSort = sort) }
        val s = _state.value
        val roomId = s.room?.id ?: return
        if (s.chatSearchQuery.isBlank()) return
        val requestId = UUID.randomUUID().toString()
        chatSearchRequestId = requestId
        // A sort change sends at once, with no debounce.
        scope.launch { runChatSearch(true, requestId, roomId, s.chatSearchQuery.trim(), sort) }
    }

    fun clearChatSearch() {
        chatSearchRequestId = ""
        _state.update { it.copy(chatSearchQuery = "", chatSearchHits = emptyList(), chatSearchTotal = 0, chatSearchSearching = false) }
    }

    /** Jumps to a message; one not loaded yet is fetched with its neighbours first. */
    fun jumpToChatMessage(messageId: String) {
        val s = _state.value
        // A message not loaded yet is asked for with 40 around it; its page arrives through
        // onHistory.
        if (s.messages.none { it.id == messageId }) {
            s.room?.id?.let { roomId ->
                socket.send("history") {
                    put("roomId", roomId)
                    put("around", messageId)
                    put("limit", 40)
                }
            }
        }
        // The nonce rises on every jump, so jumping twice to the same message still counts as a
        // new request.
        _state.update { it.copy(chatJumpMessageId = messageId, chatJumpNonce = it.chatJumpNonce + 1) }
    }

    fun consumeChatJump() = _state.update { it.copy(chatJumpMessageId = null) }

    // ---------- read state, typing, unread divider ----------

    fun setReadingAtTail(atTail: Boolean) {
        readingAtTail = atTail
        if (atTail) {
            // Reaching the bottom clears the missed counter and marks the chat read.
            _state.update { it.copy(chatMissedBelow = 0) }
            markRoomRead()
        }
    }

    fun saveChatPlace(messageId: String, offset: Int, atTail: Boolean) = _state.update {
        it.copy(chatPlaceMessageId = messageId, chatPlaceOffset = offset, chatPlaceAtTail = atTail)
    }

    private fun markRoomRead() {
        val s = _state.value
        val roomId = s.room?.id ?: return
        // Read is sent only while the chat is on screen and scrolled to its end.
        if (s.pane != DiscordPane.Chat || !readingAtTail) return
        // The last message the server knows, since local ones have no id it could accept.
        val last = s.messages.lastOrNull { !it.id.startsWith("local:") } ?: return
        socket.send("read") {
            put("roomId", roomId)
            put("messageId", last.id)
            put("readAt", last.createdAt)
        }
        // The chat's read time is also kept in prefs.
        prefs.markChatReadAt(roomId, last.createdAt)
        clearUnread(roomId)
    }

    private fun clearUnread(roomId: String) = _state.update { s ->
        s.copy(unreadDms = s.unreadDms.filterNot { it.channelId == roomId })
    }

    private fun onPeerRead(ev: JSONObject) {
        val roomId = ev.optString("roomId")
        val readAt = ev.optLong("readAt")
        // The own account read this on another device: unread and notifications for it go away
        // here too.
        if (sameAuraUserId(ev.optString("userId"), _state.value.me?.id)) {
            clearUnread(roomId)
            AuraNotify.cancelForChannel(prefs.appContext, roomId)
            return
        }
        _state.update { s ->
            val current = s.peerReadAtByChannel[roomId] ?: 0L
            // The read time only moves forward; with 500 stored, a frame with 400 changes nothing.
            if (readAt <= current) s else s.copy(peerReadAtByChannel = s.peerReadAtByChannel + (roomId to readAt))
        }
        scope.launch { MessengerCache.savePeerReadAt(prefs, _state.value.peerReadAtByChannel) }
    }

    fun setComposerActivity(channelId: String, active: Boolean) {
        socket.send("typing") {
            put("roomId", channelId)
            // The kind is always "typing" from here.
            put("kind", "typing")
            put("active", active)
        }
    }

    private fun onTyping(ev: JSONObject) {
        val roomId = ev.optString("roomId")
        val userId = ev.optString("userId")
        // The own typing, echoed back, is ignored.
        if (sameAuraUserId(userId, _state.value.me?.id)) return
        val active = ev.optBoolean("active")
        val row = RoomComposerActivity(userId, ev.optString("nick"), ev.optString("kind", "typing"))
        _state.update { s ->
            val byUser = s.typingByRoom[roomId].orEmpty().let { if (active) it + (userId to row) else it - userId }
            val open = s.room?.id == roomId
            s.copy(
                typingByRoom = if (byUser.isEmpty()) s.typingByRoom - roomId else s.typingByRoom + (roomId to byUser),
                peerTypingNick = if (!open) s.peerTypingNick else byUser.values.firstOrNull()?.nick,
                peerComposerActivity = if (!open) s.peerComposerActivity else byUser.values.firstOrNull()?.kind,
            )
        }
    }

    fun clearUnreadDivider() = _state.update { it.copy(unreadDividerMessageId = null, unreadDividerPending = false) }

    /** A message arrived while the reader is above the tail: the divider marks where new ones begin. */
    fun ensureLiveUnreadDivider(channelId: String) {
        _state.update { s ->
            if (s.room?.id != channelId || s.unreadDividerMessageId != null) return@update s
            val meId = s.me?.id
            // The newest message from someone else, which is the one that just arrived, since
            // local messages are own.
            val first = s.messages.lastOrNull { !sameAuraUserId(it.userId, meId) && !it.id.startsWith("local:") }
            s.copy(unreadDividerMessageId = first?.id)
        }
    }

    /** Puts the divider above the first unread message of [roomId], counted from the chat's unread count. */
    internal fun withResolvedUnreadDivider(s: DiscordUiState, roomId: String, messages: List<AuraMessage>): DiscordUiState {
        if (s.room?.id != roomId || s.unreadDividerMessageId != null) return s
        // The count comes from unreadDms; with no unread messages nothing changes.
        val count = s.unreadDms.firstOrNull { it.channelId == roomId }?.count ?: 0
        if (count <= 0) return s
        val meId = s.me?.id
        val others = messages.filter { !sameAuraUserId(it.userId, meId) && !it.id.startsWith("local:") }
        // With 3 unread among 10 messages from others, the divider goes at index 7. A count above
        // the number of loaded messages falls back to the oldest one.
        val first = others.getOrNull(others.size - count) ?: others.firstOrNull() ?: return s
        return s.copy(unreadDividerMessageId = first.id)
    }

    internal fun releaseUnreadDividerWait(s: DiscordUiState): DiscordUiState = s.copy(unreadDividerPending = false)

    // ---------- attachments and the outbox ----------

    fun sendChatAttachment(uri: Uri) = sendChatAttachments(listOf(uri))

    /** Each file is uploaded with progress, then sent; several images share one album; the first carries [draft] as its caption. */
    fun sendChatAttachments(uris: List<Uri>, draft: String = _state.value.draft) {
        val s = _state.value
        val roomId = s.room?.id ?: return
        // An empty list sends nothing and keeps the draft.
        if (uris.isEmpty()) return
        val caption = draft.trim().take(AuraLimits.MESSAGE)
        // Only several files get an album id: "album-" and 8 characters of a random UUID.
        val albumId = if (uris.size > 1) "album-" + UUID.randomUUID().toString().take(8) else null
        uris.forEachIndexed { i, uri ->
            val attach = describe(uri)
            val kind = when {
                attach.isImage -> "image"
                attach.isVideo -> "video"
                attach.mime.startsWith("audio/") -> "audio"
                else -> "file"
            }
            // Only the first file carries the caption and the reply, so an album shows one
            // caption.
            queue(roomId, if (i == 0) caption else "", kind, s.replyTo.takeIf { i == 0 }, uri.toString(), attach.mime, attach.name, albumId = albumId)
        }
        // The draft is cleared only when it became a caption; the reply quote is always cleared.
        if (caption.isNotEmpty()) _state.update { it.copy(draft = "", draftsByChannel = it.draftsByChannel - roomId) }
        _state.update { it.copy(replyTo = null) }
    }

    fun sendVoiceNote(note: VoiceNoteResult) {
        val roomId = _state.value.room?.id ?: return
        val clientId = UUID.randomUUID().toString()
        // Voice files live in cache/voice and are named by clientId, so deleteOutboxVoice can find
        // them by prefix after the send.
        val dir = File(prefs.appContext.cacheDir, "voice").apply { mkdirs() }
        val kept = File(dir, "$clientId.${note.file.extension.ifBlank { "m4a" }}")
        // renameTo can fail, for example across file systems, and then the file is copied instead.
        if (!note.file.renameTo(kept)) note.file.copyTo(kept, overwrite = true)
        queue(
            roomId, "", "voice", _state.value.replyTo, Uri.fromFile(kept).toString(), note.mime, kept.name,
            voice = true, duration = note.durationSec, waveform = note.waveform, clientId = clientId,
        )
        _state.update { it.copy(replyTo = null) }
    }

    fun sendVideoNote(file: File, durationMs: Long) {
        val roomId = _state.value.room?.id ?: return
        queue(
            roomId, "", "video", _state.value.replyTo, Uri.fromFile(file).toString(), "video/mp4", file.name,
            duration = durationMs / 1000.0, round = true,
        )
        _state.update { it.copy(replyTo = null) }
    }

    /** A GIF from the picker is sent by its URL; nothing is uploaded. */
    fun sendGifFromUrl(url: String, caption: String) {
        val roomId = _state.value.room?.id ?: return
        val clientId = UUID.randomUUID().toString()
        // A GIF skips queue and pumpOutbox. Its entry goes into the outbox only so a reconnect can
        // send it again.
        val entry = ChatOutbox.Entry(
            clientId, "local:$clientId", roomId, caption.trim(), _state.value.replyTo, System.currentTimeMillis(), "gif",
            uri = url, mime = "image/gif", name = url.substringAfterLast('/').ifBlank { "gif.gif" },
            nick = _state.value.me?.nick.orEmpty(), userId = _state.value.me?.id.orEmpty(),
        )
        chatOutbox.upsert(entry)
        showLocal(entry)
        _state.update { it.copy(replyTo = null) }
        scope.launch {
            // There is nothing to upload, so progress is set to 0.99 and then the URL is sent.
            finishGifUploadProgress(entry.localId, roomId)
            val sent = sendOutboxEntry(entry, ChatUploadResult(url, entry.name, entry.mime, 0L))
            // A failed send leaves the entry in the outbox, marked as waiting for the network.
            if (!sent) markOutboxAwaiting(entry.localId, entry)
        }
    }

    fun cancelChatUpload(uploadId: String) {
        // The upload stops, the outbox entry goes, and the local message leaves the screen.
        uploadJobs.remove(uploadId)?.cancel()
        chatOutbox.removeLocal(uploadId)
        scope.launch { removeLocalUpload(uploadId) }
    }

    private fun queue(
        roomId: String,
        text: String,
        kind: String,
        replyTo: AuraReplyTo?,
        uri: String? = null,
        mime: String = "",
        name: String = "",
        voice: Boolean = false,
        duration: Double = 0.0,
        waveform: List<Float> = emptyList(),
        round: Boolean = false,
        albumId: String? = null,
        clientId: String = UUID.randomUUID().toString(),
    ) {
        val me = _state.value.me
        // The owner is the signed-in account, or the nick and device id from prefs before the
        // first "ready".
        val entry = ChatOutbox.Entry(
            clientId, "local:$clientId", roomId, text, replyTo, System.currentTimeMillis(), kind,
            uri, mime, name, voice, duration, waveform, albumId, me?.nick ?: prefs.nick.orEmpty(),
            me?.id ?: prefs.deviceId, me?.resolvedAvatar(), round,
        )
        // Each call creates an entry with a fresh clientId unless one is passed in, as
        // sendVoiceNote does to match its file name.
        chatOutbox.upsert(entry)
        showLocal(entry)
        pumpOutbox()
    }

    private fun showLocal(entry: ChatOutbox.Entry) {
        // Marked as waiting when no session is up, so the bubble shows it has not gone out yet.
        val local = entry.toMessage().copy(awaitingNetwork = !sessionReady)
        // Only the open room's list gets it; other rooms get it back when stitchOutbox runs on
        // their next page.
        _state.update { s ->
            if (s.room?.id != entry.roomId) s else s.copy(messages = s.messages + local)
        }
    }

    /** Sends what waits in the outbox; a pump asked for while one runs runs once more after it. */
    fun pumpOutbox() {
        // Checking and setting the flag under one lock means two callers cannot both start a pump.
        synchronized(this) {
            if (outboxPumpRunning) {
                outboxPumpAgain = true
                return
            }
            outboxPumpRunning = true
        }
        // The open room's disk copy is read before launching and handed to the pump.
        val cached = _state.value.room?.id?.let { MessengerCache.loadMessages(prefs, it) }.orEmpty()
        scope.launch { PumpOutboxLambda(this@DiscordController, cached).run() }
    }

    internal suspend fun flushOutboxNow() {
        // Entries are sent in ReconcileOutboxComparator order.
        val entries = chatOutbox.all().sortedWith(ReconcileOutboxComparator<Unit>())
        for ((i, entry) in entries.withIndex()) {
            // Without a ready session, every remaining entry is marked as waiting; the loop goes
            // on, so all get the mark.
            if (!socket.isOpen || !sessionReady) {
                markOutboxAwaiting(entry.localId, entry)
                continue
            }
            // Text goes out at once and stays in the outbox until the server's echo removes it.
            if (entry.kind == "text") {
                if (!sendOutgoingChat(entry.text, entry.replyTo?.id, null, entry.roomId, entry.clientId) {}) {
                    markOutboxAwaiting(entry.localId, entry)
                }
                continue
            }
            if (entry.kind == "gif") {
                sendOutboxEntry(entry, ChatUploadResult(entry.uri.orEmpty(), entry.name, entry.mime, 0L))
                continue
            }
            // A file already uploading is left to its job, so a second pump does not upload it
            // twice.
            if (uploadJobs.containsKey(entry.localId)) continue
            // An album goes out in the order it was picked, so its first photo, with the caption, heads it.
            val before = entry.albumId?.let { album -> entries.take(i).lastOrNull { it.albumId == album } }?.let { uploadJobs[it.localId] }
            uploadJobs[entry.localId] = scope.launch { uploadAndSend(entry, before) }
        }
    }

    private suspend fun uploadAndSend(entry: ChatOutbox.Entry, after: Job?) {
        try {
            // Progress callbacks are posted as coroutines, so the uploader is not held up by state
            // updates.
            val ready = ChatUpload.upload(prefs.appContext, prefs.deviceId, entry) { p ->
                scope.launch { uploadProgressClamp(entry.localId, p, entry) }
            }
            uploadProgressDone(entry.localId, entry)
            // The file is uploaded first and only the send waits for the previous photo of the
            // album, so uploads still run in parallel.
            after?.join()
            if (!sendOutboxEntry(entry, ready)) markOutboxAwaiting(entry.localId, entry)
            else if (entry.voice) deleteOutboxVoice(entry.clientId)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrown so cancelChatUpload really stops the job instead of it being counted as a
            // failure.
            throw e
        } catch (e: java.io.FileNotFoundException) {
            // A file that can no longer be opened is treated as a failure, not a temporary error.
            uploadFailure(entry.localId, entry, e)
        } catch (e: Exception) {
            // Other errors only reset the progress to 0; the entry stays in the outbox for the
            // next pump.
            if (e is ChatUpload.Rejected) uploadFailure(entry.localId, entry, e) else uploadProgressClamp(entry.localId, 0f, entry)
        } finally {
            // Always removed, so a later flushOutboxNow can start the upload again.
            uploadJobs.remove(entry.localId)
        }
    }

    internal suspend fun sendOutgoingChat(
        plain: String,
        replyToId: String?,
        attachment: ChatUploadResult?,
        targetRoom: String,
        clientId: String,
        extra: (JSONObject) -> Unit,
    ): Boolean = socket.send("send_message") {
        put("roomId", targetRoom)
        put("text", plain)
        put("clientId", clientId)
        replyToId?.let { put("replyToId", it) }
        if (attachment != null) {
            // The server gets the path that chatAttachmentPath derives from the URL, or the full
            // URL when it gives none.
            put("attachmentUrl", ChatUpload.chatAttachmentPath(attachment.url) ?: attachment.url)
            put("attachmentName", attachment.name)
            put("attachmentMime", attachment.mime)
            put("attachmentSize", attachment.size)
        }
        // Callers add their own fields last, so they can also replace the ones above.
        extra(this)
    }

    /** Drops outbox entries the server already holds, found by their clientId among [messages]. */
    fun reconcileOutbox(messages: List<AuraMessage>, meId: String?) {
        // Only own messages with a server id count; their clientIds are the outbox entries the
        // server already holds.
        val delivered = messages.filter { !it.id.startsWith("local:") && sameAuraUserId(it.userId, meId) }
            .mapNotNull { it.clientId }.toSet()
        if (delivered.isEmpty()) return
        chatOutbox.all().sortedWith(ReconcileOutboxComparator<Unit>()).forEach { entry ->
            if (entry.clientId in delivered) chatOutbox.remove(entry.clientId)
        }
    }

    /** Adds the room's unsent outbox entries to [messages] as local messages, oldest first. */
    fun stitchOutbox(roomId: String, messages: List<AuraMessage>): List<AuraMessage> {
        val pending = chatOutbox.forRoom(roomId)
        if (pending.isEmpty()) return messages
        // Entries are matched by both clientId and message id, so neither a server copy nor a
        // local copy gets a duplicate.
        val have = messages.mapNotNull { it.clientId }.toSet() + messages.map { it.id }
        val extra = pending.filter { it.clientId !in have && it.localId !in have }
            .map { entry -> entry.toMessage().copy(awaitingNetwork = !sessionReady, uploadProgress = messages.firstOrNull { it.id == entry.localId }?.uploadProgress) }
        if (extra.isEmpty()) return messages
        // Merged by createdAt, so unsent entries sit where they were written.
        return (messages + extra).sortedWith(OutboxCreatedAtComparator())
    }

    internal fun keepPendingUploads(old: List<AuraMessage>, merged: List<AuraMessage>): List<AuraMessage> {
        val have = merged.map { it.id }.toSet()
        // Messages still uploading that a new list lacks are carried over, so a page refresh does
        // not hide them.
        val pending = old.filter { it.isUploading && it.id !in have }
        if (pending.isEmpty()) return merged
        return (merged + pending).sortedWith(keepPendingUploadsOrder())
    }

    internal fun markLocalAwaiting(localId: String, roomId: String) = _state.update { s ->
        if (s.room?.id != roomId) s else s.copy(messages = s.messages.map { if (it.id == localId) it.copy(awaitingNetwork = true) else it })
    }

    internal fun updateLocalUploadProgress(localId: String, progress: Float, roomId: String) = _state.update { s ->
        if (s.room?.id != roomId) s else s.copy(messages = s.messages.map { if (it.id == localId) it.copy(uploadProgress = progress) else it })
    }

    internal fun removeLocalUpload(localId: String) {
        // No room check: the id is removed wherever it shows.
        _state.update { s -> s.copy(messages = s.messages.filterNot { it.id == localId }) }
    }

    internal fun deleteOutboxVoice(clientId: String) {
        // Every file whose name starts with the clientId, matching the names sendVoiceNote gives.
        File(prefs.appContext.cacheDir, "voice").listFiles()?.filter { it.name.startsWith(clientId) }?.forEach { it.delete() }
    }

    internal fun outboxErrorText(e: Exception, entry: ChatOutbox.Entry): String {
        val what = if (entry.voice) "голосовое" else "файл"
        // A Rejected error shows the server's message; any other error gets a general text.
        return if (e is ChatUpload.Rejected) "Сервер не принял $what: ${e.message}" else "Не удалось отправить $what"
    }

    /** A picked file as it waits to be sent: its name and type as the content resolver tells them. */
    private fun describe(uri: Uri): PendingChatAttach {
        val resolver = prefs.appContext.contentResolver
        // The URI's last segment is the fallback when the resolver knows no display name.
        var name = uri.lastPathSegment?.substringAfterLast('/').orEmpty()
        runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0)?.let { name = it }
            }
        }
        // The MIME type comes from the resolver, then from the name's extension, then falls back
        // to application/octet-stream.
        val mime = runCatching { resolver.getType(uri) }.getOrNull()
            ?: android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"
        // A blank name becomes "file"; image and video are decided by the MIME prefix.
        return PendingChatAttach(uri, name.ifBlank { "file" }, mime, isImage = mime.startsWith("image/"), isVideo = mime.startsWith("video/"))
    }

    // ---------- merging, cache and helpers the data/ files share ----------

    internal fun mergeMessages(a: List<AuraMessage>, b: List<AuraMessage>, order: Comparator<AuraMessage> = mergeMessagesOrder()): List<AuraMessage> {
        // On equal ids the entry from b wins: merging [x v1] with [x v2] keeps v2, then the map's
        // values are sorted by order.
        val byId = LinkedHashMap<String, AuraMessage>()
        a.forEach { byId[it.id] = it }
        b.forEach { byId[it.id] = it }
        return byId.values.sortedWith(order)
    }

    internal fun rememberMessages(roomId: String, messages: List<AuraMessage>) {
        // The same lock as every other access, because handlers run on different IO threads.
        synchronized(messagesMem) { messagesMem[roomId] = messages }
    }

    internal fun isDeletedId(roomId: String, id: String): Boolean = deletedIds[roomId]?.contains(id) == true

    /** A cached or loaded message of type "deleted" marks its id as gone. */
    internal fun seedDeletedIdsFromMessages(roomId: String, messages: List<AuraMessage>) {
        // Used when cached or loaded pages arrive, so their deleted ids also block later pages.
        messages.filter { it.type == "deleted" }.forEach {
            deletedIds.getOrPut(roomId) { ConcurrentHashMap.newKeySet() }.add(it.id)
        }
    }

    internal fun applyDeletedReplyMarkers(roomId: String, messages: List<AuraMessage>): List<AuraMessage> =
        messages.map { m ->
            val reply = m.replyTo
            // A quote is marked only once; quotes already marked deleted stay as they are.
            if (reply != null && !reply.deleted && isDeletedId(roomId, reply.id)) m.copy(replyTo = reply.copy(deleted = true)) else m
        }

    /** The chat list's line for the last of [messages]: "Вы: …" for own, "Ник: …" in groups. */
    internal fun dmListPreviewFromMessages(messages: List<AuraMessage>, isGroup: Boolean, meId: String?): String {
        // Local messages are skipped, so an unsent text does not become the line; no server
        // message gives "".
        val last = messages.lastOrNull { !it.id.startsWith("local:") } ?: return ""
        val body = last.previewSnippet()
        return when {
            last.isSystem -> body
            sameAuraUserId(last.userId, meId) -> "Вы: $body"
            // A group message whose author has a blank nick gets a placeholder name.
            isGroup -> "${last.nick.ifBlank { "Участник" }}: $body"
            else -> body
        }
    }

    internal fun materializeAvatars(dm: AuraDm): AuraDm {
        // Nothing to do unless some member has a data-URL avatar; then every member's URL comes
        // from AvatarStore.
        if (dm.members.none { !it.avatarDataUrl.isNullOrBlank() }) return dm
        val ctx = prefs.appContext
        return dm.copy(members = dm.members.map { it.copy(avatarUrl = AvatarStore.displayUrl(ctx, it)) })
    }

    internal fun resolveDmAvatar(dm: AuraDm, meId: String?, friends: List<AuraUser>): String? {
        if (dm.isGroupChat || dm.isSaved) return dm.avatarUrl
        val peerId = dmPeerId(dm, meId) ?: return dm.avatarUrl
        // Friends are searched before members, and the chat's own avatar is the last fallback.
        val peer = friends.firstOrNull { it.id == peerId } ?: dm.members.firstOrNull { it.id == peerId }
        return peer?.let { AvatarStore.displayUrl(prefs.appContext, it) } ?: dm.avatarUrl
    }

    fun dmPeerId(dm: AuraDm, meId: String?): String? {
        // Group, saved and official chats have no single peer.
        if (dm.isGroupChat || dm.isSaved || dm.isOfficial) return null
        // The first member id that is not the own id. With no own id yet, the first member is
        // returned.
        return dm.memberIds.firstOrNull { !sameAuraUserId(it, meId) }
            ?: dm.members.firstOrNull { !sameAuraUserId(it.id, meId) }?.id
    }

    /** Keeps the newest last-seen time of another user. */
    fun mergeLastSeenInto(map: MutableMap<String, Long>, userId: String?, at: Long, meId: String?) {
        if (userId.isNullOrBlank() || at <= 0L || sameAuraUserId(userId, meId)) return
        // Only a newer time is stored: with {u:100}, a value of 90 changes nothing.
        if (at > (map[userId] ?: 0L)) map[userId] = at
    }

    private fun keepNewerPreview(fresh: AuraDm, current: List<AuraDm>): AuraDm {
        val old = current.firstOrNull { it.id == fresh.id } ?: return fresh
        // The local preview wins when it is newer: old activity 200 against fresh 150 keeps the
        // old line and time.
        return if (old.lastActivityAt > fresh.lastActivityAt) fresh.copy(
            lastPreview = old.lastPreview,
            lastPreviewBody = old.lastPreviewBody,
            lastPreviewAuthorId = old.lastPreviewAuthorId,
            lastActivityAt = old.lastActivityAt,
        ) else fresh
    }

    private fun upsertDm(dm: AuraDm) = _state.update { s ->
        s.copy(dms = (listOf(materializeAvatars(dm)) + s.dms.filterNot { it.id == dm.id }).sortedWith(DmLastActivityComparator()))
    }

    fun persistCache() {
        val s = _state.value
        // Failures are ignored, and all three lists come from one snapshot of the state.
        runCatching {
            MessengerCache.save(prefs, s.me, s.dms, s.friends)
            MessengerCache.saveLastSeen(prefs, s.lastSeenByUserId)
        }
    }

    fun clearLocalMessageCaches() {
        // Memory and the disk copy are both cleared.
        synchronized(messagesMem) { messagesMem.clear() }
        MessengerCache.clearMessagesCache(prefs)
    }

    // ---------- friends ----------

    fun setAddFriendDraft(text: String) {
        val query = text.take(AuraLimits.FRIEND_QUERY)
        // Typing clears the feedback, and the spinner runs only for a non-blank query.
        _state.update { it.copy(addFriendDraft = query, addFriendFeedback = null, addFriendSearching = query.isNotBlank()) }
        if (query.isBlank()) {
            // A blank query clears the results and sends nothing.
            _state.update { it.copy(addFriendResults = emptyList()) }
            return
        }
        socket.send("search_users") {
            // The query is sent trimmed; onUserSearch compares the answer with the trimmed draft.
            put("query", query.trim())
            put("scope", "friend")
        }
    }

    /** The Telegram look's left search: people and groups for [query]. */
    fun searchTgLeft(query: String) {
        val q = query.trim()
        if (q.isEmpty()) return clearTgLeftSearch()
        // Both spinners start together, because two requests go out.
        _state.update { it.copy(tgPeopleSearching = true, tgChannelsSearching = true) }
        socket.send("search_users") {
            put("query", q)
            put("scope", "people")
        }
        socket.send("search_channels") { put("query", q) }
    }

    fun clearTgLeftSearch() = _state.update {
        it.copy(tgPeopleResults = emptyList(), tgChannelsResults = emptyList(), tgPeopleSearching = false, tgChannelsSearching = false)
    }

    private fun onUserSearch(ev: JSONObject) {
        val users = ev.optJSONArray("users").toUserList()
        _state.update {
            // People results are always applied. Friend results are applied only while the draft
            // still matches, so answers to older queries are dropped.
            if (ev.optString("scope") == "people") it.copy(tgPeopleResults = users, tgPeopleSearching = false)
            else if (ev.optString("query") != it.addFriendDraft.trim()) it
            else it.copy(addFriendResults = users, addFriendSearching = false)
        }
    }

    /** Sends a request to the nick typed into "add friend". */
    fun sendFriendRequest() {
        val nick = _state.value.addFriendDraft.trim()
        if (nick.isEmpty()) {
            // An empty nick shows an error and sends nothing.
            _state.update { it.copy(addFriendFeedback = "Введи ник", addFriendFeedbackError = true) }
            return
        }
        _state.update { it.copy(addFriendSending = true, addFriendFeedback = null) }
        socket.send("friend_request") { put("nick", nick) }
    }

    fun sendFriendRequestToUser(user: AuraUser) {
        // Marked as sent before the answer arrives; the next friends frame sets the marks to the
        // server's pending list.
        _state.update { it.copy(addFriendSending = true, addFriendSentIds = it.addFriendSentIds + user.id) }
        socket.send("friend_request") { put("userId", user.id) }
    }

    private fun onFriendRequestResult(ev: JSONObject) {
        val ok = ev.optBoolean("ok")
        val user = ev.optJSONObject("user")?.optUser()
        _state.update {
            it.copy(
                addFriendSending = false,
                addFriendFeedbackError = !ok,
                addFriendFeedback = if (ok) "Заявка отправлена ${user?.nick.orEmpty()}".trim()
                else ev.optString("message").ifBlank { "Не удалось отправить заявку" },
                addFriendSentIds = if (ok && user != null) it.addFriendSentIds + user.id else it.addFriendSentIds,
                addFriendSentNicks = if (ok && user != null) it.addFriendSentNicks + user.nick else it.addFriendSentNicks,
            )
        }
    }

    fun acceptFriend(userId: String) {
        socket.send("friend_accept") { put("userId", userId) }
        // The request's notification goes away when it is answered from the app.
        AuraNotify.cancelFriendRequest(prefs.appContext, userId)
    }

    /** Declines an incoming request or withdraws an outgoing one. */
    fun rejectFriend(userId: String) {
        socket.send("friend_reject") { put("userId", userId) }
        AuraNotify.cancelFriendRequest(prefs.appContext, userId)
    }

    fun removeFriend(userId: String) {
        socket.send("friend_remove") { put("userId", userId) }
    }

    // ---------- groups and invites ----------

    fun createGroup(name: String, avatar: String?) {
        // A name that is empty after cleanName creates nothing.
        val clean = AuraLimits.cleanName(name, AuraLimits.GROUP_NAME)
        if (clean.isEmpty()) return
        // group_created or an "error" frame clears the flag again.
        _state.update { it.copy(creatingGroup = true) }
        socket.send("create_group") {
            put("name", clean)
            avatar?.let { put("avatar", it) }
        }
    }

    fun inviteToGroup(userId: String) {
        // Works on the open chat; with none open, nothing is sent.
        val dmId = _state.value.chatDmId ?: return
        socket.send("group_invite") {
            put("dmId", dmId)
            put("userId", userId)
        }
    }

    /**
     * let discards send's Boolean, so these three return Unit.
     */
    fun acceptGroupInvite(inviteId: String) = socket.send("group_invite_accept") { put("inviteId", inviteId) }.let { }

    fun declineGroupInvite(inviteId: String) = socket.send("group_invite_decline") { put("inviteId", inviteId) }.let { }

    fun leaveGroup(dmId: String) = socket.send("group_leave") { put("dmId", dmId) }.let { }

    /** [iconChanged] applies [icon], where null removes the group's picture. */
    fun updateGroupDm(name: String?, icon: String?, iconChanged: Boolean) {
        val dmId = _state.value.chatDmId ?: return
        socket.send("update_group") {
            put("dmId", dmId)
            // A null name leaves the name unchanged; a given one is cleaned like a new group's
            // name.
            name?.let { put("name", AuraLimits.cleanName(it, AuraLimits.GROUP_NAME)) }
            if (iconChanged) put("avatar", icon ?: "")
        }
    }

    fun createAccountInvite() {
        // A second tap while the link is being made does nothing.
        if (_state.value.accountInviteCreating) return
        _state.update { it.copy(accountInviteCreating = true) }
        scope.launch {
            val result = createAccountInviteResult()
            _state.update {
                when (result) {
                    is AuraApi.CreateInviteResult.Ok -> it.copy(accountInviteCreating = false, notice = "Ссылка-приглашение создана")
                    is AuraApi.CreateInviteResult.Err -> it.copy(accountInviteCreating = false, error = AuraApi.authErrorText(result.code))
                }
            }
            // The link goes out through the system share sheet.
            if (result is AuraApi.CreateInviteResult.Ok) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the chooser is started from the
                // application context, not from an activity.
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, result.url)
                runCatching {
                    prefs.appContext.startActivity(
                        Intent.createChooser(send, "Пригласить в Aura").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
        }
    }

    fun requestSharedMedia(roomId: String) {
        val requestId = UUID.randomUUID().toString()
        // Each request gets a new id, and handleEvent drops answers that carry an older one.
        sharedMediaRequestId = requestId
        _state.update { it.copy(sharedMediaRoomId = roomId, sharedMedia = emptyList(), sharedMediaLoading = true) }
        // Attachments already in memory are handed to RequestSharedMediaLambda; the server's
        // answer is merged in later.
        val cached = synchronized(messagesMem) { messagesMem[roomId] }.orEmpty().filter { it.attachment != null }
        scope.launch { RequestSharedMediaLambda(this@DiscordController, requestId, roomId, cached).run() }
        socket.send("shared_media") {
            put("roomId", roomId)
            put("requestId", requestId)
        }
    }

    // ---------- profile, settings, sharing ----------

    /** Saves nick and bio, then the avatar and the banner when given; an error text, or null. */
    suspend fun saveUserSettings(nick: String, bio: String, avatarDataUrl: String?, bannerColor: String?, bannerDirty: Boolean): String? =
        withContext(Dispatchers.IO) {
            val deviceId = prefs.deviceId
            // Nick and bio are trimmed and cut to their limits. A profile error returns before
            // anything else is saved.
            val profile = AuraApi.updateProfile(deviceId, nick.trim().take(AuraLimits.NICK), bio.trim().take(AuraLimits.BIO))
            if (profile is AuraApi.ProfileResult.Err) return@withContext profile.message
            var remote: String? = null
            // The avatar is uploaded only when a new one is given; an upload error returns its
            // message.
            if (avatarDataUrl != null) {
                when (val a = AuraApi.uploadAvatar(deviceId, avatarDataUrl)) {
                    is AuraApi.AvatarResult.Err -> return@withContext a.message
                    is AuraApi.AvatarResult.Ok -> remote = a.avatarUrl
                }
            }
            SaveUserSettingsProfileLambda(this@DiscordController, profile, remote).run()
            SaveUserSettingsRemoteLambda(this@DiscordController, remote).run()
            // An error at the banner step returns after the profile and avatar were already
            // applied.
            if (bannerDirty) {
                // A null color is sent together with the flag to remove the banner.
                val banner = AuraApi.updateBanner(deviceId, bannerColor, bannerColor == null)
                if (banner is AuraApi.BannerResult.Err) return@withContext banner.message
                prefs.bannerColor = (banner as AuraApi.BannerResult.Ok).bannerColor
                SaveUserSettingsBannerLambda(this@DiscordController, banner).run()
            }
            // prefs take the server's nick only after every step succeeded.
            prefs.nick = (profile as AuraApi.ProfileResult.Ok).nick
            remote?.let { prefs.avatarUri = it }
            persistCache()
            markProfileUpdated()
            null
        }

    suspend fun submitIdea(title: String, body: String, category: String, iface: String?, photos: List<String>): IdeaSubmitResult =
        withContext(Dispatchers.IO) {
            when (val r = AuraApi.submitIdea(prefs.deviceId, title, body, category, iface, images = photos)) {
                is AuraApi.IdeaResult.Ok -> IdeaSubmitResult(null, r.cooldownUntilMs)
                is AuraApi.IdeaResult.Err -> IdeaSubmitResult(r.message, r.cooldownUntilMs ?: 0L)
            }
        }

    fun setChatNotificationsEnabled(channelIds: List<String>, enabled: Boolean) {
        // prefs change first, so muting applies locally even if no frame can be sent.
        prefs.setChatNotifyMuted(channelIds, !enabled)
        // One frame per chat.
        channelIds.forEach { id -> socket.send("chat_mute") { put("roomId", id); put("muted", !enabled) } }
    }

    /** Opens [dm] with the shared text in its composer and the shared files staged for sending. */
    fun shareIntoDm(dm: AuraDm, uris: List<Uri>, text: String) {
        // Opening first makes the chat current, so setDraft writes into its draft. A chat without
        // a channel id stops here.
        openDm(dm)
        val channelId = dm.channelId ?: return
        if (text.isNotBlank()) setDraft(text)
        // nanoTime tells two shares of the same files apart.
        if (uris.isNotEmpty()) stagedComposerAttach.value = StagedComposerAttach(channelId, uris, System.nanoTime())
    }

    fun updateSharedComposer(channelId: String, uris: List<Uri>, text: String) {
        // The draft is set only when that chat is open, because setDraft writes to the open room.
        if (_state.value.room?.id == channelId) setDraft(text)
        if (uris.isNotEmpty()) stagedComposerAttach.value = StagedComposerAttach(channelId, uris, System.nanoTime())
    }
}

/**
 * With no current items, the loaded list is returned unfiltered and unsorted.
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
    // With nothing extra, the current list is returned unchanged.
    if (extra.isEmpty()) return current
    if (current.isEmpty()) {
        // Blank and local ids are dropped, duplicates keep their first copy, and the result is
        // sorted oldest first.
        return extra
            .filter { it.id.isNotBlank() && !it.id.startsWith("local:") }
            .distinctBy { it.id }
            .sortedBy { it.createdAt }
    }
    // On equal ids the copy from extra replaces the current one; the result is sorted by
    // createdAt.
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

/**
 * Both ids are trimmed first, and a blank id never matches: " u1" equals "u1", while null and null
 * do not.
 */
fun sameAuraUserId(left: String?, right: String?): Boolean {
    val leftId = left?.trim().orEmpty()
    val rightId = right?.trim().orEmpty()
    return leftId.isNotEmpty() && leftId == rightId
}

fun peerReadCursor(
    map: Map<String, Long>,
    dms: List<AuraDm>,
    roomId: String?,
    dmId: String?,
): Long {
    // The chat is found by room id or chat id, each checked against both of its id fields.
    val dm = dms.firstOrNull { item ->
        (!roomId.isNullOrBlank() && (item.channelId == roomId || item.id == roomId)) ||
            (!dmId.isNullOrBlank() && (item.id == dmId || item.channelId == dmId))
    }
    // A "dm-" room id is not a channel id, so without a matching chat it gives 0.
    val channelId = dm?.channelId?.takeIf { it.isNotBlank() }
        ?: roomId?.takeIf { !it.isNullOrBlank() && !it.startsWith("dm-") }
        ?: return 0L
    return map[channelId] ?: 0L
}

/**
 * Zero means unknown, so either value at 0 means unread: read at 500 covers a message sent at 500,
 * but not one sent at 501.
 */
fun ownDmMessageIsRead(
    createdAt: Long,
    peerReadAt: Long,
): Boolean = peerReadAt > 0L && createdAt > 0L && peerReadAt >= createdAt

/** A poll goes out with a question and at least two distinct options. */
fun pollIsComplete(question: String, options: List<String>): Boolean =
    question.isNotBlank() && options.map { it.trim() }.filter { it.isNotEmpty() }.distinct().size >= 2
