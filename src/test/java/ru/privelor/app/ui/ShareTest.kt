package ru.privelor.app.ui

import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.privelor.app.AuraScreen
import ru.privelor.app.MainActivity
import ru.privelor.app.Peer
import ru.privelor.app.StandIn
import ru.privelor.app.signedIn
import ru.privelor.app.waitUntil

/** Another app shares text and two photos into Aura; the chat picked from the list gets them. */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    @Test
    fun sharedTextAndTwoImagesReachTheChosenChat() {
        val (screen, peer) = share("telegram", listOf("one", "two"), "смотри")
        screen.waitUntil("the draft") { true.takeIf { screen.texts().contains("смотри") && !screen.shows("Отправить в Aura") } }
        // Both photos wait over the composer.
        screen.waitUntil("the two photos shown") { true.takeIf { screen.texts().count { it == "Вложение" } == 2 } }
        screen.click("Отправить")

        waitUntil("two photos") { attached(peer).size == 2 }
        val sent: List<JSONObject> = attached(peer)
        // The album's first photo carries the caption.
        assertEquals(listOf("смотри", ""), sent.map { it.getString("text") })
        assertTrue(sent.all { it.getJSONObject("attachment").getString("mime") == "image/jpeg" })
        screen.close()
        peer.close()
    }

    /**
     * A photo shared with no text, copied only once the app is up, still gets the list of chats,
     * shows over the composer and has the send button, in either look.
     */
    @Test
    fun sharedPhotoWithoutTextIsSentFromTheDiscordLook() = sendSharedPhotoWithoutText("discord")

    @Test
    fun sharedPhotoWithoutTextIsSentFromTheTelegramLook() = sendSharedPhotoWithoutText("telegram")

    private fun sendSharedPhotoWithoutText(look: String) {
        val (screen, peer) = share(look, listOf("one"), null, CountDownLatch(1))
        screen.waitFor("Вложение")
        screen.click("Отправить")
        waitUntil("the photo") { attached(peer).size == 1 }
        assertEquals("", attached(peer).single().getString("text"))
        screen.waitUntil("the photo gone from the composer") { true.takeIf { !screen.shows("Вложение") } }
        screen.close()
        peer.close()
    }

    private fun attached(peer: Peer) = peer.frames.filter { it.optString("type") == "message" }.map { it.getJSONObject("message") }
        .filter { it.optJSONObject("attachment") != null }

    /**
     * A friend, and MainActivity started by another app's share of [names] photos (and [text]),
     * which the other app hands over once [held] opens after the home shows; the friend is picked.
     */
    private fun share(look: String, names: List<String>, text: String?, held: CountDownLatch? = null): Pair<AuraScreen, Peer> {
        val app = RuntimeEnvironment.getApplication()
        val me = StandIn.account(look = look)
        val mine = Peer(me)
        val peer = Peer()
        peer.send("friend_request", "userId" to mine.id)
        mine.await("friends") { it.getJSONArray("incoming").length() == 1 }
        mine.send("friend_accept", "userId" to peer.id)
        peer.await("dms") { it.getJSONArray("dms").length() > 0 }
        mine.close()

        // The other app's photos, served by its content provider; the type map is the system's.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        val photos = names.map { Uri.parse("content://other.gallery/photo/$it") }
        photos.forEachIndexed { i, uri ->
            val photo = ByteArrayInputStream(ByteArray(64) { (it + i).toByte() })
            shadowOf(app.contentResolver).registerInputStream(uri, if (held == null) photo else object : FilterInputStream(photo) {
                override fun read(b: ByteArray, off: Int, len: Int): Int = held.await().let { super.read(b, off, len) }
            })
        }
        val share = Intent(app, MainActivity::class.java)
            .setAction(Intent.ACTION_SEND_MULTIPLE)
            .setType("image/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(photos))
        text?.let { share.putExtra(Intent.EXTRA_TEXT, it) }

        val screen = AuraScreen.start(share) { signedIn(it, me) }
        if (held != null) {
            screen.waitFor(if (look == "discord") "Сообщения" else "Чаты")
            held.countDown()
        }
        screen.waitFor("Отправить в Aura")
        screen.click(peer.nick, topmost = true)
        return screen to peer
    }
}
