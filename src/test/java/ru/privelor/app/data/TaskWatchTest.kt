/*
 * Checks that once MainActivity's session is connected, the app has started AuraTaskWatchService,
 * and that the service's onTaskRemoved closes the messenger's socket, sets its connection state to
 * Idle and stops the service. A queued outbox entry plus an injected socket error first schedule a
 * reconnect; the test then sleeps past that reconnect's delay to show that the swipe called it
 * off.
 */
package ru.privelor.app.data

import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.privelor.app.AuraApplication
import ru.privelor.app.AuraScreen
import ru.privelor.app.MainActivity
import ru.privelor.app.StandIn
import ru.privelor.app.signedIn

/** The app in the foreground starts its task watch; swiping it from recents closes the session. */
@RunWith(RobolectricTestRunner::class)
class TaskWatchTest {
    @Test
    fun swipingFromRecentsReachesTheController() {
        val app = RuntimeEnvironment.getApplication() as AuraApplication
        val me = StandIn.account()
        val screen = AuraScreen.start { signedIn(it, me) }
        val c = app.messenger()
        screen.waitUntil("the session") { true.takeIf { c.state.value.conn == ConnState.Connected } }
        // Drains the intents of started services until the task watch's own; first throws if the
        // sequence runs out before finding it.
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == AuraTaskWatchService::class.java.name }

        // A network error with a message waiting has a reconnect due in 2 s; the swipe calls it off.
        c.chatOutbox.upsert(ChatOutbox.Entry("k1", "local:k1", "r", "wait", null, 5L, "text"))
        // handleEvent is a suspend function, hence runBlocking; the made-up socket error is what
        // schedules the reconnect.
        runBlocking { c.handleEvent(JSONObject().put("type", "_socket_error")) }
        // The service is built with the very intent the app started it with, and it receives one
        // start command before the task is removed.
        val service = Robolectric.buildService(AuraTaskWatchService::class.java, started).create().startCommand(0, 1).get()
        service.onTaskRemoved(Intent(app, MainActivity::class.java))
        assertFalse(c.socket.isOpen)
        assertEquals(ConnState.Idle, c.state.value.conn)
        // Three seconds outlast the 2 s reconnect delay, so a reconnect that was still due would
        // have left Idle by now.
        Thread.sleep(3_000)
        assertEquals(ConnState.Idle, c.state.value.conn)
        assertTrue(shadowOf(service).isStoppedBySelf)
        c.stop()
    }
}
