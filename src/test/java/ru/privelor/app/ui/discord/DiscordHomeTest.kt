package ru.privelor.app.ui.discord

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.privelor.app.AuraScreen
import ru.privelor.app.Peer
import ru.privelor.app.StandIn
import ru.privelor.app.data.AuraApi
import ru.privelor.app.signedIn

/** The Discord look's home from MainActivity: the chat list, friends, groups and forwarding. */
@RunWith(RobolectricTestRunner::class)
class DiscordHomeTest {
    private var screen: AuraScreen? = null
    private val peers = mutableListOf<Peer>()
    private val me by lazy {
        StandIn.ensure()
        StandIn.account(look = "discord")
    }

    @After
    fun close() {
        screen?.close()
        peers.forEach { it.close() }
    }

    private fun peer() = Peer().also { peers += it }

    private fun start() = AuraScreen.start { signedIn(it, me) }.also { screen = it }.apply { waitFor("Сообщения") }

    /** The direct chat of [peer] with [otherId], from the last chat list it got. */
    private fun roomOf(peer: Peer, otherId: String): String = peer.await("dms") { f -> dmWith(f, otherId) != null }.let { dmWith(it, otherId)!! }

    private fun dmWith(frame: JSONObject, otherId: String): String? {
        val dms = frame.getJSONArray("dms")
        return (0 until dms.length()).map { dms.getJSONObject(it) }
            .firstOrNull { !it.optBoolean("isGroupChat") && it.getJSONArray("memberIds").toString().contains(otherId) }?.getString("id")
    }

    private fun has(frame: JSONObject, list: String, id: String) = frame.getJSONArray(list).toString().contains(id)

    /** Makes [other] my friend through the server; my id. */
    private fun befriend(other: Peer): String = Peer(me).run {
        send("friend_request", "userId" to other.id)
        other.await("friends") { has(it, "incoming", id) }
        other.send("friend_accept", "userId" to id)
        await("friends") { has(it, "friends", other.id) }
        close()
        id
    }

    @Test
    fun chatListShowsPreviewsUnreadAndPresenceAndForwardsAMessage() {
        val a = peer()
        val b = peer()
        val myId = befriend(a)
        befriend(b)
        a.send("send_message", "roomId" to roomOf(a, myId), "text" to "Привет от A")
        a.await("message") { it.getJSONObject("message").getString("text") == "Привет от A" }
        val screen = start()
        screen.waitFor("Привет от A")
        screen.waitUntil("the unread count") { true.takeIf { screen.texts().contains("1") } }
        screen.click("Друзья")
        screen.click("В сети")
        screen.waitFor(a.nick)
        screen.waitFor("в сети")

        screen.click("Чаты")
        screen.click(a.nick)
        screen.longClick("Привет от A")
        screen.waitFor("Переслать сообщение")
        screen.click(b.nick)
        val forwarded = b.await("message") { it.getJSONObject("message").has("forwardedFrom") }.getJSONObject("message")
        assertEquals("Привет от A", forwarded.getJSONObject("forwardedFrom").getString("text"))
    }

    @Test
    fun friendsAreFoundRequestedAcceptedRejectedCancelledAndRemoved() {
        val friend = peer()
        val asker = peer()
        val found = peer()
        val cancelled = peer()
        val rejected = peer()
        val myId = befriend(friend)
        asker.send("friend_request", "userId" to myId)
        val screen = start()

        // Accept from the requests dialog.
        screen.click("Заявки в друзья: 1")
        screen.waitFor(asker.nick)
        screen.click("Принять")
        asker.await("friends") { has(it, "friends", myId) }
        screen.waitFor("Нет входящих заявок")
        screen.click("Закрыть")

        // Search by nick, then request from the result.
        screen.click("Друзья")
        screen.click("Добавить в друзья")
        screen.type("Ник друга", found.nick)
        screen.waitFor(found.nick)
        screen.click("Добавить")
        found.await("friends") { has(it, "incoming", myId) }

        // Request by nick, then cancel it.
        screen.type("Ник друга", cancelled.nick)
        screen.click("Отправить заявку")
        screen.waitFor("Заявка отправлена ${cancelled.nick}")
        cancelled.await("friends") { has(it, "incoming", myId) }
        cancelled.frames.clear()
        // Only one outgoing request stays, so its cancel is the one on screen.
        found.send("friend_reject", "userId" to myId)
        screen.click("Заявки")
        screen.waitFor(cancelled.nick)
        screen.waitUntil("one outgoing request") { true.takeIf { !screen.shows(found.nick) } }
        screen.click("Отменить")
        cancelled.await("friends") { !has(it, "incoming", myId) }

        // Reject an incoming one.
        rejected.send("friend_request", "userId" to myId)
        screen.waitFor(rejected.nick)
        rejected.frames.clear()
        screen.click("Отклонить")
        rejected.await("friends") { !has(it, "pending", myId) }

        // Remove a friend from the chat's context sheet.
        screen.click("Чаты")
        friend.frames.clear()
        screen.longClick(friend.nick)
        screen.click("Удалить из друзей")
        friend.await("friends") { !has(it, "friends", myId) }
    }

    @Test
    fun groupIsCreatedInvitesAreAnsweredAndInfoShowsMembersAndMedia() {
        val joiner = peer()
        val decliner = peer()
        befriend(joiner)
        befriend(decliner)
        val screen = start()
        screen.click("+")
        screen.type("Название группы", "Клуб")
        screen.click("Создать")
        screen.waitFor("Написать Клуб")
        screen.click("Клуб")
        screen.waitFor("Участники: 1")

        screen.click("Пригласить")
        screen.click(joiner.nick)
        screen.click(decliner.nick)
        fun invite(p: Peer) = p.await("message") { it.getJSONObject("message").optString("type") == "group_invite" }.getJSONObject("message")
        val accepted = invite(joiner)
        joiner.send("group_invite_accept", "inviteId" to accepted.getString("inviteId"))
        decliner.send("group_invite_decline", "inviteId" to invite(decliner).getString("inviteId"))
        screen.click("Назад")
        screen.waitFor("Участники: 2")
        assertTrue(screen.shows(joiner.nick))
        assertFalse(screen.shows(decliner.nick))

        joiner.send(
            "send_message",
            "roomId" to accepted.getString("dmId"),
            "text" to "",
            "attachmentUrl" to "/media/sea.jpg",
            "attachmentName" to "море.jpg",
            "attachmentMime" to "image/jpeg",
        )
        joiner.await("message") { it.getJSONObject("message").optJSONObject("attachment")?.optString("name") == "море.jpg" }
        screen.click("Назад")
        screen.click("Клуб")
        screen.click("Медиа")
        screen.waitFor("море.jpg")
    }
}
