/*
 * Drives AuraFirebaseMessagingService by handing it RemoteMessage data maps, then reads the
 * notifications it posts from Robolectric's shadow NotificationManager. Each test signs the app in
 * as a new account and opens two Peer sockets: the account's own, and a second account's. When a
 * chat is needed, befriend makes the two friends on the server. Notification actions are fired by
 * sending their PendingIntents, with an optional RemoteInput fill-in, and their effect is checked
 * as frames arriving on the peer's socket. signIn must run before any push, because it grants
 * POST_NOTIFICATIONS and signs the app in; signOut stops the messenger and closes both sockets.
 */
package ru.privelor.app.data

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.core.app.RemoteInput
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.privelor.app.AuraApplication
import ru.privelor.app.AuraScreen
import ru.privelor.app.MainActivity
import ru.privelor.app.Peer
import ru.privelor.app.StandIn
import ru.privelor.app.signedIn
import ru.privelor.app.waitUntil

/**
 * Push as Android delivers it: the test plays FCM's part by handing the service a RemoteMessage;
 * the notification's actions go to the receiver through their PendingIntents; a tap starts
 * MainActivity with the notification's intent.
 */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * The Robolectric application, cast to the app's own class; the cast throws if the test runs
     * with another Application.
     */
    private val app = RuntimeEnvironment.getApplication() as AuraApplication
    /**
     * A fresh account, used both to sign the app in and to open the account's own Peer socket.
     */
    private val me = StandIn.account()
    private lateinit var mine: Peer
    private lateinit var peer: Peer

    @Before
    fun signIn() {
        // Granted before any push, so the service may post notifications on API levels that check
        // this permission at runtime.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signedIn(AuraPrefs(app), me)
        // The account's own socket, for its id and to make friends before the app runs.
        mine = Peer(me)
        // A second, unrelated account; it has no link to [me] until befriend or a friend_request
        // connects them.
        peer = Peer()
    }

    @After
    fun signOut() {
        // The messenger is stopped before the peers' sockets close.
        app.messenger().stop()
        mine.close()
        peer.close()
    }

    /**
     * Every notification currently posted; the tests call single() and isEmpty() on it, so a
     * duplicate card fails them as surely as a missing one.
     */
    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun push(vararg data: Pair<String, String>) {
        // A new service instance for each push, built through Robolectric's lifecycle so that
        // onCreate has run before onMessageReceived.
        val service = Robolectric.buildService(AuraFirebaseMessagingService::class.java).create().get()
        // The builder's address argument is required but not read here; everything the service
        // reads comes from the data map, e.g. push("type" to "friend_request", "senderId" to id)
        // becomes {type=friend_request, senderId=id}.
        service.onMessageReceived(RemoteMessage.Builder("aura@fcm.example").setData(mapOf(*data)).build())
    }

    /** Taps [label] on [notification], as the system sends its PendingIntent, with an optional typed reply. */
    private fun act(notification: Notification, label: String, reply: String? = null) {
        // Matches the action by its visible title; first throws if no action has that label.
        val action = notification.actions.first { it.title == label }
        val fillIn = Intent()
        if (reply != null) {
            // Rebuilds the action's inputs with only their result keys, so that the reply lands
            // under the key the receiver reads; only the first input's key gets the text.
            val inputs = action.remoteInputs.map { RemoteInput.Builder(it.resultKey).build() }.toTypedArray()
            RemoteInput.addResultsToIntent(inputs, fillIn, Bundle().apply { putCharSequence(inputs[0].resultKey, reply) })
        }
        // Sending with fillIn merges the RemoteInput results into the PendingIntent's own intent,
        // as the system does when a reply is submitted.
        action.actionIntent.send(app, 0, fillIn)
    }

    /** The direct chat of the account and the peer, made friends on the server. */
    private fun befriend(): String {
        peer.send("friend_request", "userId" to mine.id)
        // The request is waited for on the account's side before it accepts, so friend_accept
        // cannot reach the server ahead of the request.
        mine.await("friends") { it.getJSONArray("incoming").length() == 1 }
        mine.send("friend_accept", "userId" to peer.id)
        val dms = peer.await("dms") { it.getJSONArray("dms").length() > 0 }.getJSONArray("dms")
        // Group chats are skipped through isGroupChat; first throws if the dms list holds only
        // groups.
        return (0 until dms.length()).map { dms.getJSONObject(it) }.first { !it.optBoolean("isGroupChat") }.getString("channelId")
    }

    /**
     * The messageId is derived from the text, e.g. "как дела?" gives "m-как дела?", so pushes with
     * different texts get different ids; title and sender fields name the peer as the author.
     */
    private fun messagePush(channelId: String, text: String) = push(
        "type" to "message",
        "channelId" to channelId,
        "messageId" to "m-$text",
        "title" to peer.nick,
        "body" to text,
        "senderId" to peer.id,
        "senderName" to peer.nick,
    )

    @Test
    fun messagePushRepliesFromTheNotificationAndMarksRead() {
        val channelId = befriend()
        messagePush(channelId, "как дела?")
        // single() fails both when the push posted nothing and when it posted more than one card.
        val card = notifications().single()
        assertEquals("как дела?", card.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        act(card, "Ответить", reply = "хорошо")
        // The reply typed into the notification reaches the peer as an ordinary message frame.
        assertEquals("хорошо", peer.await("message").getJSONObject("message").getString("text"))
        waitUntil("the card to clear") { notifications().isEmpty() }

        // A second message brings a new card; its "Прочитано" action must reach the peer as a read
        // frame carrying the account's id.
        messagePush(channelId, "ещё тут?")
        act(notifications().single(), "Прочитано")
        peer.await("read") { it.getString("userId") == mine.id }
        waitUntil("the card to clear") { notifications().isEmpty() }
    }

    @Test
    fun friendRequestPushIsAcceptedFromTheNotification() {
        peer.send("friend_request", "userId" to mine.id)
        // The request exists on the server before the push, so the notification's accept has a
        // pending request to act on.
        mine.await("friends") { it.getJSONArray("incoming").length() == 1 }
        push("type" to "friend_request", "senderId" to peer.id, "senderName" to peer.nick)
        val card = notifications().single()
        assertEquals(peer.nick, card.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        act(card, "Принять")
        // The peer's friends list holding exactly the account's id shows that the accept reached
        // the server.
        peer.await("friends") { f -> f.getJSONArray("friends").let { it.length() == 1 && it.getJSONObject(0).getString("id") == mine.id } }
        waitUntil("the card to clear") { notifications().isEmpty() }
    }

    @Test
    fun tapOpensTheChatWhichThenSuppressesItsPushes() {
        val channelId = befriend()
        // The peer really sends the message, so the chat that the tap opens finds it; messagePush
        // only plays FCM's part.
        peer.send("send_message", "roomId" to channelId, "text" to "открой меня", "clientId" to "c1")
        messagePush(channelId, "открой меня")
        // savedIntent is the intent a tap on the card would start, and it must target
        // MainActivity.
        val tap = shadowOf(notifications().single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)

        val screen = AuraScreen.start(tap)
        val c = app.messenger()
        // takeIf gives a non-null value only once both the open room and the pane match, which is
        // what waitUntil waits for.
        screen.waitUntil("the chat") { true.takeIf { c.state.value.room?.id == channelId && c.state.value.pane == DiscordPane.Chat } }
        screen.waitFor("открой меня")
        // Opening the chat removed its card.
        assertTrue(notifications().isEmpty())

        // The open chat is read on screen: its pushes show nothing.
        messagePush(channelId, "уже читаю")
        assertTrue(notifications().isEmpty())
        screen.close()
    }

    @Test
    fun tokenGoesToTheServerAndSignOutDropsIt() {
        // Here (placeholder Firebase settings, no Play services) the token fetch fails, and the status says so.
        FcmRegistrar.refreshToken(app)
        // refreshToken works in the background; checkingToken turning false marks the end of the
        // fetch.
        waitUntil("the token fetch") { !FcmRegistrar.state.value.checkingToken }
        assertTrue(!FcmRegistrar.state.value.tokenAvailable && FcmRegistrar.state.value.lastError != null)
        assertEquals("Push-токен не получен", AuraNotify.deliveryStatus(app).title)
        val c = app.messenger()
        c.onForeground()
        // The session is connected first, so the token below has a live connection to be
        // registered on.
        waitUntil("the session") { c.state.value.conn == ConnState.Connected }
        // A token arriving the way FCM hands a new one to the service.
        Robolectric.buildService(AuraFirebaseMessagingService::class.java).create().get().onNewToken("tok-1")
        waitUntil("the server's answer") { FcmRegistrar.state.value.registeredOnServer }
        assertEquals("tok-1", FcmRegistrar.savedToken(app))
        // The stand-in sends no pushes: the phone is ready, the server is not.
        assertEquals("Сервер push не настроен", AuraNotify.deliveryStatus(app).title)

        // The lambda is how unregister tells the server to drop the token; afterwards neither the
        // saved token nor the registered flag is left.
        FcmRegistrar.unregister(app) { c.unregisterFcmToken(it) }
        assertEquals(null, FcmRegistrar.savedToken(app))
        assertTrue(!FcmRegistrar.state.value.registeredOnServer)
    }
}
