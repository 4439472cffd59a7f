/*
 * Robolectric UI tests drive the app's Discord-look home through AuraScreen, while Peer
 * connections act on the server as other users or as me. Each test first arranges friendships with
 * befriend, then starts the screen signed in as me, so the chat list already holds those friends.
 * It then taps through the UI. It checks the outcome by waiting for the frames the peers receive,
 * or by reading AuraPrefs and the messenger state. The lazy account, the screen and every peer are
 * per test instance, and close shuts the screen and every peer after each test.
 */
package ru.privelor.app.ui.discord

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.net.Uri
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.privelor.app.AuraApplication
import ru.privelor.app.AuraScreen
import ru.privelor.app.Peer
import ru.privelor.app.StandIn
import ru.privelor.app.data.AuraPrefs
import ru.privelor.app.ui.chat.WhatsNewCatalog
import ru.privelor.app.signedIn

/** The Discord look's home from MainActivity: the chat list, friends, groups, forwarding and settings. */
@RunWith(RobolectricTestRunner::class)
class DiscordHomeTest {
    /**
     * Nullable so that close can still run when a test fails before start.
     */
    private var screen: AuraScreen? = null
    /**
     * Every peer made by peer() is kept here so that close shuts it after the test.
     */
    private val peers = mutableListOf<Peer>()
    /**
     * Lazy, so ensure runs before the account is made; the account carries look "discord", and
     * start signs it in.
     */
    private val me by lazy {
        StandIn.ensure()
        StandIn.account(look = "discord")
    }

    @After
    fun close() {
        // Skipped when start never ran.
        screen?.close()
        peers.forEach { it.close() }
    }

    private fun peer() = Peer().also { peers += it }

    /**
     * Returns only once "Сообщения" is on screen, so each test acts on a drawn home.
     */
    private fun start() = AuraScreen.start { signedIn(it, me) }.also { screen = it }.apply { waitFor("Сообщения") }

    /** The direct chat of [peer] with [otherId], from the last chat list it got. */
    private fun roomOf(peer: Peer, otherId: String): String = peer.await("dms") { f -> dmWith(f, otherId) != null }.let { dmWith(it, otherId)!! }

    /**
     * Returns the id of the first non-group entry whose memberIds JSON text contains otherId. The
     * check is a substring match on that text. When there is no such entry it returns null, and
     * roomOf's await keeps waiting.
     */
    private fun dmWith(frame: JSONObject, otherId: String): String? {
        val dms = frame.getJSONArray("dms")
        return (0 until dms.length()).map { dms.getJSONObject(it) }
            .firstOrNull { !it.optBoolean("isGroupChat") && it.getJSONArray("memberIds").toString().contains(otherId) }?.getString("id")
    }

    /**
     * Matches id as a substring of the whole list's JSON text, so lists such as incoming, friends
     * and pending are checked without parsing their entries.
     */
    private fun has(frame: JSONObject, list: String, id: String) = frame.getJSONArray(list).toString().contains(id)

    /** Makes [other] my friend through the server; my id. */
    private fun befriend(other: Peer): String = Peer(me).run {
        // A second connection as me sends the request. The other side waits until its incoming
        // list names me before accepting, so the accept follows a request the server has recorded.
        send("friend_request", "userId" to other.id)
        other.await("friends") { has(it, "incoming", id) }
        other.send("friend_accept", "userId" to id)
        // Waits until my friends list names the other side, then closes this connection and
        // returns my own id.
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
        // A writes into its chat with me before the screen starts, so the list opens with the
        // preview and an unread count of 1.
        a.send("send_message", "roomId" to roomOf(a, myId), "text" to "Привет от A")
        a.await("message") { it.getJSONObject("message").getString("text") == "Привет от A" }
        val screen = start()
        screen.waitFor("Привет от A")
        // takeIf gives null until a "1" is among the texts, and waitUntil keeps polling while it
        // gets null.
        screen.waitUntil("the unread count") { true.takeIf { screen.texts().contains("1") } }
        screen.click("Друзья")
        screen.click("В сети")
        screen.waitFor(a.nick)
        screen.waitFor("в сети")

        screen.click("Чаты")
        screen.click(a.nick)
        // The chat's title opens the other side's profile.
        screen.click(a.nick)
        screen.waitFor("в сети")
        screen.click("Закрыть")
        // A long press opens the message's menu. "Переслать" opens the "Переслать сообщение"
        // picker, and picking b sends the copy to b.
        screen.longClick("Привет от A")
        screen.click("Переслать")
        screen.waitFor("Переслать сообщение")
        screen.click(b.nick)
        // The original text travels inside the forwarded message's forwardedFrom object.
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
        // Sent before start, so the requests button opens with "Заявки в друзья: 1".
        asker.send("friend_request", "userId" to myId)
        val screen = start()

        // Accept from the requests dialog.
        screen.click("Заявки в друзья: 1")
        screen.waitFor(asker.nick)
        screen.click("Принять")
        // The accept is confirmed on the asker's side, where my id joins its friends.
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
        // Clears old frames so that the later "not incoming" await can only match a frame sent
        // after the cancel, not one from before the request.
        cancelled.frames.clear()
        // Only one outgoing request stays, so its cancel is the one on screen.
        found.send("friend_reject", "userId" to myId)
        screen.click("Заявки")
        screen.waitFor(cancelled.nick)
        // found rejected my request, so the list keeps only the request to cancelled, and its
        // single "Отменить" is the one clicked.
        screen.waitUntil("one outgoing request") { true.takeIf { !screen.shows(found.nick) } }
        screen.click("Отменить")
        cancelled.await("friends") { !has(it, "incoming", myId) }
        // The search offers the withdrawn one again.
        screen.click("Добавить в друзья")
        // The nick typed earlier is still in the search field, so "Добавить" requests cancelled
        // again.
        screen.click("Добавить")
        cancelled.await("friends") { has(it, "incoming", myId) }
        screen.click("Заявки")

        // Reject an incoming one.
        rejected.send("friend_request", "userId" to myId)
        screen.waitFor(rejected.nick)
        rejected.frames.clear()
        screen.click("Отклонить")
        // The reject shows as my id leaving the rejected side's pending list.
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
        val myId = befriend(joiner)
        befriend(decliner)
        val screen = start()
        // "+" opens group creation; the new group's chat shows "Написать Клуб".
        screen.click("+")
        screen.type("Название группы", "Клуб")
        screen.click("Создать")
        screen.waitFor("Написать Клуб")
        screen.click("Клуб")
        screen.waitFor("Участники: 1")
        screen.click("Настройки группы")
        screen.type("Название группы", "Клуб книг")
        screen.click("Сохранить")

        screen.click("Пригласить")
        screen.click(joiner.nick)
        screen.click(decliner.nick)
        // Waits for the group_invite message. Its inviteId answers the invite, and its dmId is the
        // group's room, used below to post into it.
        fun invite(p: Peer) = p.await("message") { it.getJSONObject("message").optString("type") == "group_invite" }.getJSONObject("message")
        val accepted = invite(joiner)
        joiner.send("group_invite_accept", "inviteId" to accepted.getString("inviteId"))
        decliner.send("group_invite_decline", "inviteId" to invite(decliner).getString("inviteId"))
        screen.click("Назад")
        // After one accept and one decline the info counts 2 members and lists only the joiner.
        screen.waitFor("Участники: 2")
        assertTrue(screen.shows(joiner.nick))
        assertFalse(screen.shows(decliner.nick))
        // The rename reached the info's header, and the chat's title and "Написать …" below.
        assertTrue("Клуб книг" in screen.texts())

        // An empty-text message with an image attachment; the Media tab lists it by its attachment
        // name.
        joiner.send(
            "send_message",
            "roomId" to accepted.getString("dmId"),
            "text" to "",
            "attachmentUrl" to "/media/sea.jpg",
            "attachmentName" to "море.jpg",
            "attachmentMime" to "image/jpeg",
        )
        // Waits for the joiner's own echo, so the message is stored before the info is reopened.
        joiner.await("message") { it.getJSONObject("message").optJSONObject("attachment")?.optString("name") == "море.jpg" }
        screen.click("Назад")
        screen.waitFor("Написать Клуб книг")
        screen.click("Клуб книг")
        screen.click("Медиа")
        screen.waitFor("море.jpg")

        // Invites to me are answered in the chat with the one who invites.
        fun invitesMe(p: Peer, name: String) {
            // The peer creates a group and reads its id from the group_created frame with that
            // name, then invites me.
            p.send("create_group", "name" to name)
            val group = p.await("group_created") { it.getJSONObject("dm").getString("name") == name }.getJSONObject("dm").getString("id")
            p.send("group_invite", "dmId" to group, "userId" to myId)
        }
        fun answered(p: Peer, status: String) =
            p.await("message_updated") { it.getJSONObject("message").let { m -> m.optString("inviteeId") == myId && m.optString("status") == status } }
        invitesMe(decliner, "Кружок")
        invitesMe(joiner, "Секция")
        screen.click("Назад")
        screen.click("Назад")
        screen.click(decliner.nick)
        screen.waitFor("Приглашение в группу «Кружок»")
        // The invite shows once in that chat, not repeated.
        assertEquals(1, screen.texts().count { it == "Приглашение в группу «Кружок»" })
        screen.click("Отклонить")
        answered(decliner, "declined")
        screen.click("Назад")
        screen.click(joiner.nick)
        screen.click("Принять")
        answered(joiner, "accepted")
        screen.click("Назад")
        // The joined group is a row of its own; the declined one is only named in the invite's preview.
        screen.waitUntil("the joined group") { true.takeIf { "Секция" in screen.texts() } }
        // The declined group never gets a row of its own.
        assertFalse("Кружок" in screen.texts())

        screen.longClick("Секция")
        screen.click("Покинуть группу")
        // Leaving posts a message ending in " покидает группу", which the remaining member
        // receives.
        joiner.await("message") { it.getJSONObject("message").getString("text").endsWith(" покидает группу") }
        screen.waitUntil("the group gone") { true.takeIf { "Секция" !in screen.texts() } }
    }

    /** Hands the picker [screen] just opened a file of ours, as the system's picker does. */
    private fun pickFile(screen: AuraScreen, name: String) {
        // Writes an 8×8 PNG into the app's files dir. It waits for the activity started for a
        // result, answers it with that file's Uri, then idles so the result is handled.
        val file = File(screen.activity.filesDir, name)
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file)
        val asked = screen.waitUntil("a picker") { shadowOf(screen.activity).nextStartedActivityForResult }
        shadowOf(screen.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        screen.idle()
    }

    @Test
    fun settingsSaveProfileLookNotificationsVoiceAndStorageAndSendAnIdea() {
        val friend = peer()
        befriend(friend)
        val screen = start()
        val app = screen.activity.application as AuraApplication
        val prefs = AuraPrefs(app)
        // Reads the current state on each call, so waits see later updates.
        val state = { app.messenger().state.value }
        screen.click("Настройки")

        // Profile: a one-letter nick is refused, then nick and bio are kept; an invite link is shared.
        screen.click("Профиль")
        // A one-letter nick is refused with "Нужно указать ник"; nothing is saved.
        screen.type("Ник", "x")
        screen.click("Сохранить профиль")
        screen.waitFor("Нужно указать ник")
        val nick = StandIn.nick()
        screen.type("Ник", nick)
        screen.type("О себе", "Люблю море")
        screen.click("Сохранить профиль")
        screen.waitUntil("the saved profile") { true.takeIf { state().me?.nick == nick && state().me?.bio == "Люблю море" } }
        screen.click("Создать ссылку")
        // Waits for the chooser, whose wrapped intent's text must contain "invite".
        val chooser = screen.waitUntil("the share sheet") { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER } }
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("invite"))
        screen.click("Назад")

        // Avatar and banner colour.
        screen.click("Оформление")
        screen.click("Сменить аватар")
        pickFile(screen, "avatar.png")
        screen.waitFor("Новый аватар выбран")
        // The banner swatch labelled "#23A559". The saved colour is compared ignoring case.
        screen.click("#23A559")
        screen.click("Сохранить оформление")
        screen.waitUntil("the avatar and banner") {
            true.takeIf { state().me?.bannerColor.equals("#23A559", true) && !state().me?.avatarUrl.isNullOrBlank() }
        }
        screen.click("Назад")

        // Effects, notifications and a muted chat, voice volumes.
        val effects = prefs.interfaceEffectsEnabled
        screen.click("Анимации")
        screen.click("Эффекты интерфейса")
        assertEquals(!effects, prefs.interfaceEffectsEnabled)
        screen.click("Назад")
        screen.click("Уведомления")
        // Pushes can't arrive here (no Play services): the page says why; its system row opens Android's list.
        screen.waitFor("Push-токен не получен")
        screen.click("Уведомления от приложений")
        screen.waitUntil("Android's list") { shadowOf(app).nextStartedActivity?.takeIf { it.action == Settings.ACTION_ALL_APPS_NOTIFICATION_SETTINGS } }
        screen.click("Звук")
        // One tap on "Звук" leaves notifySound false.
        assertFalse(prefs.notifySound)
        screen.click(friend.nick)
        // Clicking the friend's nick on this page mutes that chat, keyed by its channelId.
        val chat = state().dms.first { dm -> dm.memberIds.contains(friend.id) }.channelId!!
        assertTrue(prefs.isChatNotifyMuted(chat))
        screen.click("Назад")
        screen.click("Голос")
        // Slider 0 sets the mic to 1.5 and slider 1 sets the output to 0.5, checked within 0.01.
        screen.slide(0, 1.5f)
        screen.slide(1, 0.5f)
        assertEquals(1.5f, prefs.voiceMicVolume, 0.01f)
        assertEquals(0.5f, prefs.voiceOutVolume, 0.01f)
        screen.click("Назад")

        // Storage: measured, then cleared.
        val cached = File(app.cacheDir, "test-media").apply { mkdirs() }.resolve("a.bin").apply { writeBytes(ByteArray(50 * 1024)) }
        screen.click("Хранилище")
        screen.waitFor("Всего:")
        screen.click("Очистить кэш")
        screen.waitFor("Медиа: 0 Б")
        assertFalse(cached.exists())
        screen.click("Назад")

        // What's new, then an idea with a photo.
        screen.click("Что нового")
        screen.waitFor(WhatsNewCatalog.latest.title)
        screen.click("Назад")
        screen.click("Предложить идею")
        screen.click("Прикрепить фото")
        pickFile(screen, "idea.png")
        screen.waitFor("Фото: 1")
        screen.type("Заголовок", "Тёмная тема")
        screen.type("Описание", "Сделайте ещё темнее")
        screen.click("Отправить идею")
        // Sending shows this toast, and the form then drops its photo.
        screen.waitUntil("the idea sent") { true.takeIf { ShadowToast.getTextOfLatestToast() == "Идея отправлена — спасибо!" } }
        screen.waitUntil("the form cleared") { true.takeIf { !screen.shows("Фото: 1") } }
        screen.click("Назад")

        // The other look.
        screen.click("Интерфейс")
        screen.click("Telegram")
        // Picking Telegram stores "telegram", and the Discord settings page goes away.
        assertEquals("telegram", prefs.preferredInterface)
        screen.waitUntil("the Telegram look") { true.takeIf { !screen.shows("Вид мессенджера") } }
    }
}
