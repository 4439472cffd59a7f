/*
 * Tests DiscordController end to end against the test server. The app is signed in as a fresh
 * account, and a Peer acts as the other person. @Before writes prefs as they stand after
 * registration, takes the controller from the application, foregrounds it and waits for Connected
 * before creating the Peer; @After stops both. Most tests begin with openChatWithPeer: a friend
 * request, the peer's acceptance, then the direct chat that appears with it is opened. State
 * changes arrive asynchronously, so the tests read c.state.value through s() and poll with
 * waitUntil, while the peer's side is checked by awaiting its frames.
 */
package ru.privelor.app.data

import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.io.FilterInputStream
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.privelor.app.AuraApplication
import ru.privelor.app.Peer
import ru.privelor.app.StandIn
import ru.privelor.app.waitUntil

@RunWith(RobolectricTestRunner::class)
class DiscordControllerTest {
    /**
     * The application's messenger, obtained after prefs are written.
     */
    private lateinit var c: DiscordController
    private lateinit var peer: Peer

    /** Signs the app in as a new account, as AuraApp leaves prefs after registration. */
    @Before
    fun signIn() {
        StandIn.ensure()
        val me = StandIn.account()
        val app = RuntimeEnvironment.getApplication() as AuraApplication
        // Prefs are written before messenger() is called, so the controller is obtained only once
        // the sign-in details are stored.
        AuraPrefs(app).apply {
            deviceId = me.account.deviceId
            nick = me.account.nick
            inviteAuthToken = me.inviteAuthToken
            preferredInterface = "discord"
            isRegistered = true
        }
        c = app.messenger()
        c.onForeground()
        // onForeground starts the connection; nothing else runs until it reports Connected.
        waitUntil("the session") { c.state.value.conn == ConnState.Connected }
        // The Peer is created only now, so its own fresh account joins after this session is live.
        peer = Peer()
    }

    @After
    fun signOut() {
        c.stop()
        peer.close()
    }

    /**
     * A fresh state snapshot on each call; holding one across a wait would go stale.
     */
    private fun s() = c.state.value

    /** A accepts friendship with the peer; the direct chat that comes with it is opened. */
    private fun openChatWithPeer(): AuraDm {
        c.setAddFriendDraft(peer.nick)
        c.sendFriendRequest()
        // Waits until the peer's friends frame lists exactly one incoming request before accepting
        // it with this account's id.
        peer.await("friends") { it.getJSONArray("incoming").length() == 1 }
        peer.send("friend_accept", "userId" to s().me!!.id)
        // The accepted friendship brings a direct chat that is neither the saved chat nor a group.
        waitUntil("the direct chat") { s().dms.any { !it.isSaved && !it.isGroupChat } }
        assertEquals(listOf(peer.nick), s().friends.map { it.nick })
        val dm = s().dms.first { !it.isSaved && !it.isGroupChat }
        c.openDm(dm)
        waitUntil("the chat to load") { !s().chatLoading }
        return dm
    }

    private fun messageFromPeer(dm: AuraDm, text: String) {
        // The text doubles as clientId, so each message can be told apart.
        peer.send("send_message", "roomId" to dm.channelId, "text" to text, "clientId" to text)
        waitUntil("'$text'") { s().messages.any { it.text == text } }
    }

    @Test
    fun messagesGoBothWaysAndOlderPagesLoad() {
        val dm = openChatWithPeer()
        c.setDraft("привет")
        c.sendMessage()
        assertEquals("привет", peer.await("message").getJSONObject("message").getString("text"))
        // Read away from the tail, they count as missed below until the reader is back there.
        c.setReadingAtTail(false)
        repeat(45) { peer.send("send_message", "roomId" to dm.channelId, "text" to "n$it") }
        waitUntil("the peer's messages") { s().messages.any { it.text == "n44" } }
        assertEquals(45, s().chatMissedBelow)
        c.setReadingAtTail(true)
        // Returning to the tail resets the count to 0.
        assertEquals(0, s().chatMissedBelow)
        c.backToHome()
        // Without the messages kept in memory and on disk, the chat opens on the server's newest page.
        c.clearLocalMessageCaches()
        c.openDm(dm)
        // There are 46 messages in all (one of ours plus 45), so the first page holds the newest
        // 40 and reports more.
        waitUntil("the newest page") { s().messages.size == 40 && s().historyHasMore }
        assertTrue(c.loadOlderHistory())
        // The older page brings the remaining 6, making 46 with nothing left to load.
        waitUntil("the older page") { s().messages.size == 46 && !s().historyHasMore }
        assertEquals("привет", s().messages.first().text)
        // Our own message is previewed with the "Вы: " prefix.
        assertEquals("Вы: привет", c.dmListPreviewFromMessages(s().messages.take(1), false, s().me!!.id))
    }

    @Test
    fun messageActionsReachTheOtherSide() {
        val dm = openChatWithPeer()
        messageFromPeer(dm, "вопрос")
        val question = s().messages.first { it.text == "вопрос" }
        c.startReply(question)
        c.setDraft("ответ")
        c.sendMessage()
        // Matched by text, because frames keeps every earlier message frame, including the
        // question.
        val answer = peer.await("message") { it.getJSONObject("message").optString("text") == "ответ" }.getJSONObject("message")
        assertEquals(question.id, answer.getJSONObject("replyTo").getString("id"))
        val answerId = answer.getString("id")
        c.editMessage(answerId, "ответ 2")
        peer.await("message_updated") { it.getJSONObject("message").optString("text") == "ответ 2" }
        c.toggleReaction(question.id, "👍")
        // The reaction list must contain exactly our id.
        waitUntil("the reaction") { s().messages.firstOrNull { it.id == question.id }?.reactions?.get("👍") == listOf(s().me!!.id) }
        c.setMessagePinned(question.id, true)
        waitUntil("the pin") { s().roomPins.map { it.id } == listOf(question.id) }
        // Forwards the question from the direct chat to the saved chat, whose id is "saved-" plus
        // our id.
        c.forwardMessage(question.id, dm.channelId!!, "saved-${s().me!!.id}")
        c.createPoll("Куда?", listOf("Сюда", " ", "Туда"), 0)
        val poll = peer.await("message") { it.getJSONObject("message").has("poll") }.getJSONObject("message")
        c.votePoll(poll.getString("id"), "opt-1")
        // Waits until the option at index 1 has exactly one voter.
        waitUntil("the vote") { s().messages.firstOrNull { it.id == poll.getString("id") }?.poll?.options?.get(1)?.voterIds?.size == 1 }
        c.deleteMessage(answerId)
        peer.await("message_deleted") { it.getString("messageId") == answerId }
        waitUntil("the deletion") { s().messages.none { it.id == answerId } }
        c.requestMessageReaders(question.id, null)
        // Waits only for the readers request to finish loading; the result itself is not checked.
        waitUntil("the readers") { !s().messageReadersLoading }
        c.openChannel("saved-${s().me!!.id}")
        waitUntil("the forward") { s().messages.any { it.forwardedFrom?.text == "вопрос" } }
    }

    @Test
    fun messageWrittenOfflineWaitsInTheOutboxAndGoesOnReconnect() {
        openChatWithPeer()
        // After this call the send cannot reach the server, so the message waits in the outbox as
        // a placeholder.
        c.onSwipedFromRecents()
        c.setDraft("из метро")
        c.sendMessage()
        assertTrue(s().messages.last().awaitingNetwork)
        assertEquals(listOf("из метро"), c.chatOutbox.all().map { it.text })
        // Coming back to the foreground reconnects, and the queued message goes out.
        c.onForeground()
        peer.await("message") { it.getJSONObject("message").optString("text") == "из метро" }
        // The placeholder is replaced, not duplicated: exactly one copy remains and the outbox is
        // empty.
        waitUntil("the outbox to empty") { c.chatOutbox.all().isEmpty() && s().messages.count { it.text == "из метро" } == 1 }
    }

    @Test
    fun groupIsCreatedAndAnInvitedMemberJoins() {
        openChatWithPeer()
        c.createGroup("  Клуб   книг ", null)
        // The name "  Клуб   книг " is trimmed and its inner spaces collapsed to give "Клуб книг".
        waitUntil("the group") { s().chatIsGroup && s().chatTitle == "Клуб книг" }
        c.inviteToGroup(peer.id)
        // The invite reaches the peer as a message of type group_invite that carries an inviteId.
        val invite = peer.await("message") { it.getJSONObject("message").optString("type") == "group_invite" }.getJSONObject("message")
        peer.send("group_invite_accept", "inviteId" to invite.getString("inviteId"))
        // Once the peer accepts, the group has two members.
        waitUntil("the new member") { s().dms.firstOrNull { it.isGroupChat }?.memberIds?.size == 2 }
    }

    @Test
    fun chatSearchFindsMessagesAndJumps() {
        val dm = openChatWithPeer()
        messageFromPeer(dm, "купить молоко")
        messageFromPeer(dm, "молоко молоко")
        c.setChatSearchSort("best")
        c.scheduleChatSearch("молоко")
        waitUntil("the hits") { s().chatSearchHits.size == 2 && !s().chatSearchSearching }
        // With "best" sorting, the message containing the word twice ranks first.
        assertEquals("молоко молоко", s().chatSearchHits.first().text)
        c.jumpToChatMessage(s().chatSearchHits.last().id)
        assertEquals(s().chatSearchHits.last().id, s().chatJumpMessageId)
        c.clearChatSearch()
        assertTrue(s().chatSearchHits.isEmpty())
    }

    @Test
    fun photoUploadShowsProgressThenReachesThePeer() {
        openChatWithPeer()
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "photo.png")
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // An album whose first photo, with the caption, is read only once the second is uploaded.
        val held = Uri.parse("content://other.app/photo/first.png")
        val gate = CountDownLatch(1)
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(held, object : FilterInputStream(file.inputStream()) {
            // Only the three-argument read waits on the latch before reading.
            override fun read(b: ByteArray, off: Int, len: Int): Int = gate.await().let { super.read(b, off, len) }
        })
        c.setDraft("смотри")
        c.sendChatAttachments(listOf(held, Uri.fromFile(file)))
        // The album message shows as uploading as soon as it is queued.
        assertTrue(s().messages.last().isUploading)
        // Progress reaches 0.99 while the first photo is still held back.
        waitUntil("the second photo uploaded") { s().messages.last().uploadProgress == 0.99f }
        // Releases the held photo so that it, and the caption, can be sent.
        gate.countDown()
        val sent = peer.await("message") { it.getJSONObject("message").has("attachment") }.getJSONObject("message")
        assertEquals("смотри", sent.getString("text"))
        // The served attachment is the same size as the PNG written to disk.
        assertTrue(StandIn.fetch(sent.getJSONObject("attachment").getString("url")).size == file.length().toInt())
        // Both photos end up as messages sharing the album's albumId, with no upload left in
        // progress.
        waitUntil("the uploaded album") { s().messages.none { it.isUploading } && s().messages.count { it.albumId == sent.getString("albumId") } == 2 }
    }

    @Test
    fun unreadDividerOutboxAndMergeRules() {
        val me = "me"
        // Three messages with createdAt 3, 1 and 2 in that order; only m2 is our own.
        val msgs = listOf(3L, 1L, 2L).map { AuraMessage("m$it", "r", if (it == 2L) me else "p", "n", text = "t$it", createdAt = it) }
        // Merging sorts by createdAt and keeps one copy of the repeated m3, giving m1, m2, m3.
        assertEquals(listOf("m1", "m2", "m3"), c.mergeMessages(msgs, msgs.take(1)).map { it.id })
        val state = DiscordUiState(room = AuraRoom("r", "R"), me = AuraUser(me, "Я"), unreadDms = listOf(UnreadDm("r", 1)))
        // One unread message in room r puts the divider on the last message, m3.
        assertEquals("m3", c.withResolvedUnreadDivider(state, "r", c.mergeMessages(msgs, emptyList())).unreadDividerMessageId)
        // With no unread entry there is no divider.
        assertNull(c.withResolvedUnreadDivider(state.copy(unreadDms = emptyList()), "r", msgs).unreadDividerMessageId)
        c.chatOutbox.upsert(ChatOutbox.Entry("k1", "local:k1", "r", "wait", null, 5L, "text"))
        // The outbox entry for room r is stitched in after the server messages m1 and m3.
        assertEquals(listOf("m1", "m3", "local:k1"), c.stitchOutbox("r", msgs.filter { it.userId != me }.sortedBy { it.createdAt }).map { it.id })
        // A server message carrying clientId k1 settles that outbox entry, which empties the
        // outbox.
        c.reconcileOutbox(listOf(msgs[2].copy(clientId = "k1")), me)
        assertTrue(c.chatOutbox.all().isEmpty())
    }
}
