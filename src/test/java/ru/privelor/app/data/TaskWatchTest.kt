package ru.privelor.app.data

import android.content.Intent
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
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == AuraTaskWatchService::class.java.name }

        val service = Robolectric.buildService(AuraTaskWatchService::class.java, started).create().startCommand(0, 1).get()
        service.onTaskRemoved(Intent(app, MainActivity::class.java))
        assertFalse(c.socket.isOpen)
        assertEquals(ConnState.Idle, c.state.value.conn)
        assertTrue(shadowOf(service).isStoppedBySelf)
        c.stop()
    }
}
