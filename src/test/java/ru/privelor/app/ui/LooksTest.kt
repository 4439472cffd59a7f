/*
 * Runs one chat round trip for each look. An account created with that look befriends a new Peer
 * over its own socket; then MainActivity signs in as the account, opens the friend's chat from the
 * list, sends a greeting and must show the friend's reply. The two tests differ only in the home
 * title to wait for and in the composer's label, which field builds from the friend's nick.
 */
package ru.privelor.app.ui

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.privelor.app.AuraScreen
import ru.privelor.app.Peer
import ru.privelor.app.StandIn
import ru.privelor.app.signedIn

/** Each look's first screens: the chat list opens a chat, where text goes out and comes in. */
@RunWith(RobolectricTestRunner::class)
class LooksTest {
    private lateinit var screen: AuraScreen
    private lateinit var friend: Peer

    @After
    fun close() {
        screen.close()
        friend.close()
    }

    private fun chatsWithAFriend(look: String, home: String, field: (String) -> String) {
        StandIn.ensure()
        val me = StandIn.account(look = look)
        friend = Peer()
        // The account's own socket is used only to make the friendship, and it is closed before
        // MainActivity starts.
        Peer(me).run {
            send("friend_request", "userId" to friend.id)
            friend.await("friends") { it.getJSONArray("incoming").length() == 1 }
            friend.send("friend_accept", "userId" to id)
            await("dms") { it.getJSONArray("dms").length() == 2 }
            close()
        }
        screen = AuraScreen.start { signedIn(it, me) }
        screen.waitFor(home)
        screen.click(friend.nick)
        val text = "Привет, ${friend.nick}"
        screen.type(field(friend.nick), text)
        screen.click("Отправить")
        // The greeting as the friend received it supplies the room id that the reply goes to.
        val sent = friend.await("message") { it.getJSONObject("message").getString("text") == text }
        friend.send("send_message", "roomId" to sent.getJSONObject("message").getString("roomId"), "text" to "И тебе привет")
        screen.waitFor("И тебе привет")
    }

    @Test
    fun discordLookChats() = chatsWithAFriend("discord", "Сообщения") { "Написать $it" }

    @Test
    fun telegramLookChats() = chatsWithAFriend("telegram", "Чаты") { "Сообщение" }
}
