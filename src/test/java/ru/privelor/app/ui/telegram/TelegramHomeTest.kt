package ru.privelor.app.ui.telegram

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import org.junit.After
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
import ru.privelor.app.signedIn

/** The Telegram-like look's home: chat list, search and friends, groups and their info, profile, settings. */
@RunWith(RobolectricTestRunner::class)
class TelegramHomeTest {
    /**
     * Each test sets this with AuraScreen.start, and close() shuts it after the test.
     */
    private lateinit var screen: AuraScreen
    /**
     * Only peers made through peer() land here. Peers built directly as Peer(me) are closed by the
     * test that makes them.
     */
    private val peers = mutableListOf<Peer>()

    @After
    fun close() {
        screen.close()
        peers.forEach { it.close() }
    }

    private fun peer() = Peer().also { peers += it }

    /**
     * Read through the screen's activity on each use, so it follows whichever screen the test has
     * started.
     */
    private val app get() = screen.activity.application as AuraApplication

    /** Makes [me] and [other] friends; gives the room id of their DM. */
    private fun befriend(me: Peer, other: Peer): String {
        // The request names the other user by id. The other side then waits until its friends
        // frame lists exactly one incoming request, so [other] must have no other pending
        // requests.
        me.send("friend_request", "userId" to other.id)
        other.await("friends") { it.getJSONArray("incoming").length() == 1 }
        other.send("friend_accept", "userId" to me.id)
        // The dms list also holds the saved-messages chat, so the wait ends only once a chat not
        // flagged isSaved appears.
        val dm = other.await("dms") { f -> (0 until f.getJSONArray("dms").length()).any { !f.getJSONArray("dms").getJSONObject(it).optBoolean("isSaved") } }
            .getJSONArray("dms")
        // The first non-saved chat is taken, so [other] should have no direct chat besides the one
        // with [me].
        return (0 until dm.length()).map { dm.getJSONObject(it) }.first { !it.optBoolean("isSaved") }.getString("channelId")
    }

    @Test
    fun chatListShowsPreviewsUnreadTypingAndLastSeen() {
        StandIn.ensure()
        val me = StandIn.account(look = "telegram")
        val writer = peer()
        val quiet = peer()
        // A peer signed in as the screen's own account, so friendships and the direct chat exist
        // before the UI loads. It is closed before the screen starts.
        val meOnSocket = Peer(me)
        val room = befriend(meOnSocket, writer)
        befriend(meOnSocket, quiet)
        meOnSocket.close()
        writer.send("send_message", "roomId" to room, "text" to "Как дела?")
        // The writer waits for its own message to come back, so the message exists before the chat
        // list is first loaded.
        writer.await("message") { it.getJSONObject("message").optString("text") == "Как дела?" }

        screen = AuraScreen.start { signedIn(it, me) }
        screen.waitFor("Как дела?")
        // waitUntil stops on a non-null result, and `true.takeIf { … }` turns the check into true
        // or null. The "1" is the unread badge for the single message.
        screen.waitUntil("the unread count") { true.takeIf { "1" in screen.texts() } }
        assertTrue(screen.shows("Избранное"))
        // A chat with no message yet tells the friend's presence, then when they were last seen.
        screen.waitFor("в сети")
        // Closing quiet's only peer takes that friend offline, which changes the preview from
        // presence to last seen.
        quiet.close()
        screen.waitFor("был(а) только что")

        // An active typing frame for the shared chat should show the typing line in the writer's
        // row.
        writer.send("typing", "roomId" to room, "active" to true)
        screen.waitFor("печатает")

        // Saved messages tell no last seen, and open with their own info page.
        screen.click("Избранное")
        // The attach control shows that the saved chat is open.
        screen.waitFor("Прикрепить")
        assertFalse(screen.shows("был(а)"))
        // The second click on the same label hits the open chat's header, which leads to its info
        // page.
        screen.click("Избранное")
        screen.waitFor("Информация")
        assertFalse(screen.shows("В числе участников с"))
    }

    @Test
    fun peopleSearchAddsAndRemovesAFriend() {
        StandIn.ensure()
        val me = StandIn.account(look = "telegram")
        val stranger = peer()
        screen = AuraScreen.start { signedIn(it, me) }
        screen.waitFor("Чаты")
        screen.click("Поиск")
        // The field holds what was typed, so the row is found by the whole nick.
        screen.type("Поиск", stranger.nick.drop(1))
        screen.waitFor("в сети")
        screen.click(stranger.nick)
        screen.click("Добавить в друзья")
        // The request arrives from the screen's account, so its id comes from the incoming list
        // rather than from the test.
        val request = stranger.await("friends") { it.getJSONArray("incoming").length() == 1 }
        stranger.send("friend_accept", "userId" to request.getJSONArray("incoming").getJSONObject(0).getString("id"))
        screen.click("Удалить из друзей")
        // The removal is checked in the controller's state, not on screen.
        screen.waitUntil("the friend removed") { true.takeIf { app.messenger().state.value.friends.isEmpty() } }
    }

    @Test
    fun createdGroupHasInfoWithSharedLinksItsOwnMuteInvitesAndIsFound() {
        StandIn.ensure()
        val me = StandIn.account(look = "telegram")
        val friend = peer()
        Peer(me).run {
            befriend(this, friend)
            close()
        }
        screen = AuraScreen.start { signedIn(it, me) }
        screen.waitFor("Чаты")
        screen.click("Ещё")
        screen.click("Новая группа")
        screen.type("Название группы", "Походы")
        screen.click("Создать")
        // The open room's id is taken only once the controller marks the chat as a group. It is
        // used later to check the per-chat mute.
        val room = screen.waitUntil("the group open") { app.messenger().state.value.room?.id?.takeIf { app.messenger().state.value.chatIsGroup } }
        screen.type("Сообщение", "Маршрут: https://maps.example/route")
        screen.click("Отправить")
        // A fresh group counts only its creator.
        screen.click("1 участник")
        screen.click("Настройки группы")
        screen.waitFor("Информация")
        screen.click("Ссылки")
        screen.waitFor("maps.example")
        screen.click("Уведомления")
        // The mute is stored per room id in the prefs.
        assertTrue(AuraPrefs(screen.activity).isChatNotifyMuted(room))
        // Tapping the friend in the group's info sends an invite. The friend receives it as a
        // message whose text names the group.
        screen.click(friend.nick)
        val invite = friend.await("message") { it.getJSONObject("message").optString("text").startsWith("Приглашение в группу «Походы»") }
        // The friend joins; the open group's info counts them.
        friend.send("group_invite_accept", "inviteId" to invite.getJSONObject("message").getString("inviteId"))
        // The count changes only after the friend accepts, which shows that the info page follows
        // membership.
        screen.waitFor("2 участника")
        screen.type("Название группы", "Походы в горы")
        screen.click("Переименовать")
        screen.waitUntil("the group renamed") { true.takeIf { app.messenger().state.value.dms.any { it.name == "Походы в горы" } } }

        screen.click("Закрыть")
        // The chat's header and members drawer follow the join and the new name.
        screen.waitFor("Походы в горы")
        screen.click("2 участника")
        screen.waitFor("Участники · 2")
        screen.click("Назад")
        screen.click("Поиск")
        screen.type("Поиск", "Поход")
        screen.click("Группы")
        // The Groups tab marks each hit with a "Группа" label.
        screen.waitUntil("the group found") { true.takeIf { "Группа" in screen.texts() } }
    }

    @Test
    fun profileAvatarSettingsPagesAndSignOut() {
        StandIn.ensure()
        val me = StandIn.account(look = "telegram")
        screen = AuraScreen.start { signedIn(it, me) }
        screen.waitFor("Чаты")
        screen.click("Профиль")
        screen.waitFor("В числе участников с")
        screen.click("Фото")
        // An 8×8 PNG in the cache stands for the picked photo.
        val picked = File(screen.activity.cacheDir, "avatar.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val shadow = shadowOf(screen.activity)
        // This answers the activity's pending picker request with the file's Uri, as a gallery
        // would.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The controller's "Профиль обновлён" may follow it.
        screen.waitUntil("the avatar saved") { true.takeIf { ShadowToast.showedToast("Аватар обновлён") } }
        // The wait ends once the controller holds a non-null avatar URL.
        screen.waitUntil("the new avatar") { app.messenger().state.value.me?.avatarUrl }

        screen.click("Настройки")
        // The pager settles on the tab before a page opens (settling elsewhere would close it).
        screen.idle(1_000)
        // A banner colour is saved, then taken away again.
        screen.click("Оформление")
        screen.click("#2AABEE")
        screen.click("Сохранить оформление")
        screen.waitUntil("saved") { true.takeIf { ShadowToast.showedToast("Сохранено") } }
        // The saved colour is compared ignoring case.
        assertTrue(app.messenger().state.value.me?.bannerColor.equals("#2AABEE", true))
        screen.click("Без баннера")
        screen.click("Сохранить оформление")
        screen.waitUntil("no banner") { true.takeIf { app.messenger().state.value.me?.bannerColor == null } }
        screen.click("Назад")
        screen.click("Уведомления и звуки")
        screen.waitFor("Push-токен не получен")
        screen.click("Уведомления от приложений")
        // The wait ends once the app has started Android's notification settings for all apps.
        screen.waitUntil("Android's list") { shadowOf(app).nextStartedActivity?.takeIf { it.action == Settings.ACTION_ALL_APPS_NOTIFICATION_SETTINGS } }
        screen.click("Звук")
        // The Sound switch turns the notifySound pref off.
        screen.waitUntil("sound off") { true.takeIf { !AuraPrefs(screen.activity).notifySound } }
        screen.click("Назад")
        screen.click("Данные и память")
        screen.waitFor("Всего:")
        screen.click("Назад")
        // An idea with no title is not sent.
        screen.click("Предложить идею")
        screen.click("Отправить идею")
        screen.waitFor("Заполни заголовок и описание")
        screen.click("Назад")

        screen.click("Меню")
        screen.click("Выйти")
        // This is checked right after the click, so signing out must clear the session without
        // waiting.
        assertFalse(AuraPrefs(screen.activity).hasSession)
    }
}
