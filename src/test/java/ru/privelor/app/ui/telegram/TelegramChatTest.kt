package ru.privelor.app.ui.telegram

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import ru.privelor.app.AuraApplication
import ru.privelor.app.AuraScreen
import ru.privelor.app.Peer
import ru.privelor.app.StandIn
import ru.privelor.app.signedIn

/** The Telegram-like look's open chat, from MainActivity, with a friend on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class TelegramChatTest {
    private lateinit var screen: AuraScreen
    private lateinit var friend: Peer
    private lateinit var roomId: String

    @After
    fun close() {
        screen.close()
        friend.close()
    }

    /** A friend with a DM where [lines] were written by the friend; the app opens on the chat list. */
    private fun openChatWith(vararg lines: String) {
        StandIn.ensure()
        val me = StandIn.account(look = "telegram")
        friend = Peer()
        Peer(me).run {
            send("friend_request", "userId" to friend.id)
            friend.await("friends") { it.getJSONArray("incoming").length() == 1 }
            friend.send("friend_accept", "userId" to id)
            await("dms") { it.getJSONArray("dms").length() == 2 }
            close()
        }
        val dms = friend.await("dms") { it.getJSONArray("dms").length() == 2 }.getJSONArray("dms")
        roomId = (0 until dms.length()).map { dms.getJSONObject(it).getString("channelId") }.first { !it.startsWith("saved-") }
        lines.forEach { friend.send("send_message", "roomId" to roomId, "text" to it) }
        if (lines.isNotEmpty()) friend.await("message") { it.getJSONObject("message").getString("text") == lines.last() }
        screen = AuraScreen.start {
            signedIn(it, me)
            // The what's-new splash would lie over the chat and take its touches.
            it.whatsNewSplashEnabled = false
        }
        screen.waitFor("Чаты")
        screen.click(friend.nick)
    }

    private fun messenger() = (screen.activity.application as AuraApplication).messenger()

    private fun showsExactly(text: String) = screen.texts().contains(text)

    private fun waitForExactly(text: String) = screen.waitUntil("\"$text\"") { true.takeIf { showsExactly(text) } }

    private fun fromFriend(type: String, match: (JSONObject) -> Boolean): JSONObject = friend.await(type, match)

    private fun composeRoot(): ViewRootForTest {
        fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return checkNotNull(find(screen.activity.window.decorView))
    }

    /** A finger held on the record button showing [button] until recording shows "Отмена" (or three seconds, or at once for a tap), then lifted. */
    private fun holdToRecord(button: String = "Голосовое", holdMs: Long = 3_000) {
        fun walk(n: SemanticsNode): SemanticsNode? =
            n.takeIf { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(button) == true }
                ?: n.children.firstNotNullOfOrNull(::walk)
        val node = screen.waitUntil("the record button") { walk(composeRoot().semanticsOwner.unmergedRootSemanticsNode) }
        val at = node.boundsInRoot.center
        val view = composeRoot().view
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        val end = System.currentTimeMillis() + holdMs
        while (!screen.shows("Отмена") && System.currentTimeMillis() < end) {
            screen.idle(50)
            Thread.sleep(20)
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0))
        screen.idle(100)
    }

    /** Scrolls the message list to its first row, as a finger pulling it down would. */
    private fun scrollToTop() {
        fun walk(n: SemanticsNode): SemanticsNode? =
            n.takeIf { SemanticsActions.ScrollToIndex in it.config } ?: n.children.firstNotNullOfOrNull(::walk)
        val list = checkNotNull(walk(composeRoot().semanticsOwner.unmergedRootSemanticsNode))
        list.config[SemanticsActions.ScrollToIndex].action!!.invoke(0)
        screen.idle(100)
    }

    @Test
    fun swipeRightGoesBackToTheChatsUnlessTheMenuIsOpen() {
        openChatWith("свайп")
        waitForExactly("свайп")
        // With a message's menu open the swipe does nothing; closed, it takes the chat back to the list.
        screen.click("свайп")
        screen.waitFor("Ответить")
        screen.swipeRight()
        assertTrue(screen.shows("Ответить") && !screen.shows("Чаты"))
        screen.activity.onBackPressedDispatcher.onBackPressed()
        screen.waitUntil("the menu closed") { true.takeIf { !screen.shows("Ответить") } }
        screen.swipeRight()
        screen.waitUntil("the chats") { true.takeIf { screen.shows("Чаты") && !screen.shows("Прикрепить") } }
    }

    @Test
    fun aChatWithSomeoneNoLongerAFriendOffersTheRequest() {
        openChatWith("пока")
        waitForExactly("пока")
        val meId = checkNotNull(messenger().state.value.me).id
        // Removed by the friend, the chat offers a new request, which reaches the friend.
        friend.send("friend_remove", "userId" to meId)
        val before = friend.frames.size
        screen.click("Добавить в друзья")
        screen.waitUntil("the request at the friend") {
            true.takeIf { friend.frames.drop(before).any { it.optString("type") == "friends" && it.getJSONArray("incoming").toString().contains(meId) } }
        }
        screen.waitFor("Отменить заявку")
        // Accepted, the offer goes.
        friend.send("friend_accept", "userId" to meId)
        screen.waitUntil("the offer gone") { true.takeIf { !screen.shows("Отменить заявку") && !screen.shows("Добавить в друзья") } }
    }

    @Test
    fun historyPagesSearchAndJump() {
        val lines = (1..70).map { if (it == 25) "якорь" else "строка $it" }
        openChatWith(*lines.toTypedArray())
        // The newest page shows its last line; the rest of the history waits above.
        waitForExactly("строка 70")
        screen.idle(500)
        assertFalse(showsExactly("якорь"))
        // A word nobody wrote finds nothing; the search is in the header's menu.
        screen.click("Меню")
        screen.click("Поиск")
        screen.type("Поиск в чате", "жираф")
        screen.waitFor("Ничего не найдено")
        screen.type("жираф", "якор")
        screen.waitUntil("a search hit") { true.takeIf { screen.texts().count { it == "якорь" } >= 1 && !screen.shows("Ничего не найдено") } }
        screen.click("якорь")
        // The hit was not loaded: its page comes, and the list stays on it.
        screen.waitUntil("the jump") { true.takeIf { showsExactly("якорь") && !showsExactly("строка 70") } }
        screen.idle(2_000)
        assertTrue(showsExactly("якорь") && !showsExactly("строка 70"))
        // Pulling to the top loads the older page, and the list stays where it was read.
        scrollToTop()
        screen.waitUntil("its page") { true.takeIf { messenger().state.value.messages.any { it.text == "строка 1" } } }
        screen.idle(2_000)
        assertFalse(showsExactly("строка 70"))
        screen.waitUntil("the older page") { true.takeIf { scrollToTop().let { showsExactly("строка 1") } } }
    }

    @Test
    fun olderPageKeepsTheRowsOnScreenUnderTheDayRow() {
        openChatWith(*(1..70).map { "строка $it" }.toTypedArray())
        waitForExactly("строка 70")
        screen.idle(500)
        // At the top of the newest page the first row on screen is the day's, over "строка 31".
        scrollToTop()
        screen.waitUntil("the older page") { true.takeIf { messenger().state.value.messages.any { it.text == "строка 1" } } }
        screen.idle(1_000)
        assertTrue(showsExactly("строка 31") && !showsExactly("строка 1"))
    }

    @Test
    fun messageActionsAndReadReceipts() {
        openChatWith("исходное")
        waitForExactly("исходное")
        // The unread line stands over what came while away, and fades once it has been read.
        screen.waitFor("Новые сообщения")
        // Opening the chat at its tail tells the friend it was read.
        fromFriend("read") { it.optString("roomId") == roomId }
        screen.waitUntil("the unread line gone") { true.takeIf { !screen.shows("Новые сообщения") } }
        // The friend's message offers no edit or delete.
        screen.click("исходное")
        screen.waitFor("Ответить")
        assertFalse(screen.shows("Изменить"))
        assertFalse(screen.shows("Удалить"))
        screen.click("👍")
        fromFriend("message_updated") { it.getJSONObject("message").optJSONObject("reactions")?.has("👍") == true }
        // A reaction to a message deleted meanwhile is refused in words.
        messenger().toggleReaction("удалено", "👍")
        screen.waitUntil("the refusal") { true.takeIf { ShadowToast.getTextOfLatestToast() == "Сообщение не найдено" } }

        screen.click("исходное")
        screen.click("Ответить")
        screen.waitFor("В ответ ${friend.nick}")
        // Written offline, the reply waits as its local copy, and its menu opens on that.
        messenger().onSwipedFromRecents()
        screen.type("Сообщение", "ответ")
        screen.click("Отправить")
        screen.click("ответ")
        screen.waitFor("Прочитали")
        messenger().onForeground()
        val reply = fromFriend("message") { it.getJSONObject("message").optString("text") == "ответ" }.getJSONObject("message")
        check(reply.getJSONObject("replyTo").getString("text") == "исходное")
        val replyId = reply.getString("id")
        screen.waitUntil("the sent reply") { true.takeIf { messenger().state.value.messages.any { it.id == replyId } } }
        // A frame shows the server's copy, the next one hands it to the open menu.
        screen.idle(300)
        screen.idle(300)
        // The friend reads it; the open menu asks about the server's copy, and the readers list names the friend.
        friend.send("read", "roomId" to roomId, "messageId" to replyId)
        fromFriend("read") { it.optString("userId") == friend.id }
        screen.click("Прочитали")
        screen.waitFor("Кто прочитал")
        screen.waitUntil("the friend among the readers") { true.takeIf { messenger().state.value.messageReaders.any { it.nick == friend.nick } } }
        screen.click("‹")

        screen.click("ответ")
        screen.click("Изменить")
        screen.waitFor("Редактирование")
        screen.type("Сообщение", "ответ исправлен")
        screen.click("Отправить")
        fromFriend("message_updated") { it.getJSONObject("message").optString("text") == "ответ исправлен" }
        waitForExactly("ответ исправлен")

        screen.click("ответ исправлен")
        screen.click("Удалить")
        fromFriend("message_deleted") { it.optString("messageId") == replyId }
        screen.waitUntil("the reply gone") { true.takeIf { !showsExactly("ответ исправлен") } }

        screen.click("исходное")
        screen.click("Переслать")
        screen.click("Избранное")
        screen.click("Назад")
        screen.click("Избранное")
        screen.waitFor("Переслано от ${friend.nick}")
        // Pinned, the forwarded copy heads its chat.
        screen.click("исходное")
        screen.click("Закрепить")
        screen.waitFor("Закреплённое сообщение")
    }

    @Test
    fun typingEmojiGifAndPoll() {
        openChatWith("привет")
        waitForExactly("привет")
        // The friend's typing shows under the chat's name; the app's own typing reaches the friend.
        friend.send("typing", "roomId" to roomId, "kind" to "typing", "active" to true)
        screen.waitFor("${friend.nick} печатает…")
        screen.type("Сообщение", "пишу")
        fromFriend("typing") { it.optString("roomId") == roomId && it.optBoolean("active") }
        // An emoji from the panel joins the draft and goes out with it.
        screen.click("Эмодзи")
        screen.click("😂")
        screen.click("Отправить")
        fromFriend("message") { it.getJSONObject("message").optString("text") == "пишу😂" }
        // The panel stays open; its GIF tab sends a GIF by its address.
        screen.click("GIF")
        screen.click("hello red")
        fromFriend("message") { it.getJSONObject("message").optJSONObject("attachment")?.optString("mime") == "image/gif" }

        // A poll with no question is refused with the controller's error; a full one is sent.
        screen.click("Прикрепить")
        screen.click("Опрос")
        screen.click("Создать опрос")
        screen.waitUntil("the refusal") { true.takeIf { ShadowToast.getTextOfLatestToast() == "Нужен вопрос и хотя бы два варианта" } }
        screen.click("Прикрепить")
        screen.click("Опрос")
        screen.type("Вопрос", "Куда идём?")
        screen.type("Вариант 1", "В кино")
        screen.type("Вариант 2", "В парк")
        screen.click("Создать опрос")
        val poll = fromFriend("message") { it.getJSONObject("message").optJSONObject("poll") != null }.getJSONObject("message")
        screen.waitUntil("the sheet closed") { true.takeIf { !screen.shows("Создать опрос") } }
        screen.waitFor("Куда идём?")
        screen.click("В парк")
        fromFriend("message_updated") { m ->
            m.getJSONObject("message").optString("id") == poll.getString("id") &&
                m.getJSONObject("message").getJSONObject("poll").toString().contains("voterIds\":[\"")
        }
        screen.waitFor("Голосов: 1")
    }

    @Test
    fun groupMentionsAndMembers() {
        StandIn.ensure()
        val me = StandIn.account(look = "telegram")
        friend = Peer()
        val group = "Группа ${friend.nick}"
        Peer(me).run {
            send("friend_request", "userId" to friend.id)
            friend.await("friends") { it.getJSONArray("incoming").length() == 1 }
            friend.send("friend_accept", "userId" to id)
            friend.send("create_group", "name" to group)
            val dmId = friend.await("group_created").getJSONObject("dm").getString("id")
            friend.send("group_invite", "dmId" to dmId, "userId" to id)
            val invite = await("message") { it.getJSONObject("message").optString("type") == "group_invite" }
            send("group_invite_accept", "inviteId" to invite.getJSONObject("message").getString("inviteId"))
            await("dms") { d -> (0 until d.getJSONArray("dms").length()).any { d.getJSONArray("dms").getJSONObject(it).optString("name") == group } }
            close()
        }
        screen = AuraScreen.start {
            signedIn(it, me)
            // The what's-new splash would lie over the chat and take its touches.
            it.whatsNewSplashEnabled = false
        }
        screen.waitFor("Чаты")
        screen.click(group)
        screen.waitFor("2 участника")
        // "@" and the start of a name offer the member; picking it writes the mention.
        screen.type("Сообщение", "привет @" + friend.nick.take(3))
        screen.tap(friend.nick)
        screen.click("Отправить")
        val sent = fromFriend("message") { it.getJSONObject("message").optString("text").trim() == "привет @${friend.nick}" }.getJSONObject("message")
        // The members drawer names the owner and the reader.
        screen.click(group)
        screen.waitFor("Участники · 2")
        screen.waitFor("ВЛАДЕЛЕЦ")
        screen.waitFor("вы")
        // A message the friend pins is listed under the drawer's "Закреплённые".
        friend.send("pin_message", "roomId" to sent.getString("roomId"), "messageId" to sent.getString("id"), "pinned" to true)
        screen.waitFor("Закреплённое сообщение")
        val shown = { screen.texts().count { it == sent.getString("text") } }
        val before = shown()
        screen.click("Закреплённые")
        screen.waitUntil("the pin in the drawer") { true.takeIf { shown() > before } }
    }

    @Test
    fun photoSentAndViewed() {
        openChatWith("пришли фото")
        waitForExactly("пришли фото")
        // The device's gallery holds one photo, a one-pixel PNG; it goes out from the attach sheet with a caption.
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO)
        org.robolectric.Robolectric.setupContentProvider(ru.privelor.app.ui.discord.DiscordChatTest.Gallery::class.java, "media")
        val png = android.util.Base64.decode(ONE_PIXEL_PNG, android.util.Base64.DEFAULT)
        org.robolectric.Shadows.shadowOf(app.contentResolver)
            .registerInputStreamSupplier(android.net.Uri.parse("content://media/external/images/media/7")) { java.io.ByteArrayInputStream(png) }
        screen.click("Прикрепить")
        screen.click("Фото из галереи")
        screen.type("Подпись", "вот фото")
        screen.click("Отправить (1)")
        val sent = fromFriend("message") { it.getJSONObject("message").optJSONObject("attachment") != null }.getJSONObject("message")
        check(sent.getJSONObject("attachment").getString("mime").startsWith("image/"))
        check(sent.getString("text") == "вот фото")
        screen.waitUntil("the sheet closed") { true.takeIf { !screen.shows("Фото из галереи") } }
        // The sent photo opens in the viewer, which closes again.
        screen.waitUntil("the uploaded photo") { true.takeIf { messenger().state.value.messages.any { it.id == sent.getString("id") } } }
        screen.idle(300)
        screen.click("Изображение")
        screen.waitFor("Сохранить")
        screen.click("Закрыть")
        screen.waitUntil("the viewer closed") { true.takeIf { !screen.shows("Сохранить") } }
    }

    @Test
    fun uploadShowsProgressAndCancels() {
        openChatWith("жду файл")
        waitForExactly("жду файл")
        val file = java.io.File(screen.activity.cacheDir, "big.png")
        file.writeBytes(ByteArray(48 * 1024 * 1024) { (it % 251).toByte() })
        screen.click("Прикрепить")
        screen.click("Файл")
        screen.click("Выбрать файл")
        val shadow = org.robolectric.Shadows.shadowOf(screen.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(file)))
        screen.waitFor("Загрузка")
        screen.click("Отмена")
        screen.waitUntil("the upload gone") { true.takeIf { !screen.shows("Загрузка") && messenger().state.value.messages.none { it.isUploading } } }
        screen.idle(1_000)
        check(friend.frames.none { it.optString("type") == "message" && it.getJSONObject("message").has("attachment") })
    }

    @Test
    fun voiceNoteRecordingCancelled() {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        openChatWith("скажи голосом")
        waitForExactly("скажи голосом")
        // Holding the button records; letting go keeps the note recording, which shows its time and
        // tells the friend; "Отмена" throws the note away.
        // The host's stand-in microphone may close at once; the button is held again as a user would.
        screen.waitUntil("recording") { true.takeIf { screen.shows("Отмена") } ?: null.also { holdToRecord() } }
        fromFriend("typing") { it.optString("roomId") == roomId && it.optBoolean("active") }
        screen.click("Отмена")
        screen.waitFor("Голосовое")
        fromFriend("typing") { it.optString("roomId") == roomId && !it.optBoolean("active") }
        assertFalse(screen.shows("Отмена"))
        // A tap turns the button to a round video; held, it opens the camera, which this host lacks,
        // and the recording is thrown away the same way.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        holdToRecord(holdMs = 0)
        screen.waitUntil("recording a video") { true.takeIf { screen.shows("Отмена") } ?: null.also { holdToRecord("Видеосообщение") } }
        screen.click("Отмена")
        screen.waitFor("Видеосообщение")
        assertFalse(screen.shows("Отмена"))
    }

    private companion object {
        const val ONE_PIXEL_PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
    }
}
