/*
 * Connects to the test server over a raw WebSocket as a second account and speaks the app's JSON
 * frames directly. The constructor sends a join frame with the account's nick, device id and
 * invite token, then blocks until a ready frame arrives, whose me object backs id. Every incoming
 * text frame is parsed and appended to frames, which nothing clears, so await finds the earliest
 * matching frame, even one that arrived before the call. waitUntil is the polling loop that other
 * tests share: it also runs the Robolectric main looper so the app's coroutines make progress
 * while a test waits.
 */
package ru.privelor.app

import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import ru.privelor.app.data.AuraApi

/** A second account on the stand-in server, speaking the socket's JSON frames itself. */
class Peer(val user: AuraApi.RegisterResult.Ok = StandIn.account()) {
    /**
     * Reads the me object that init stores from the ready frame; optString gives an empty string
     * if that object has no id.
     */
    val id: String get() = me.optString("id")
    val nick: String get() = user.account.nick
    /**
     * OkHttp's reader thread appends while the test thread scans, so a copy-on-write list lets
     * await iterate without a ConcurrentModificationException.
     */
    val frames = CopyOnWriteArrayList<JSONObject>()
    private lateinit var me: JSONObject
    private val ws: WebSocket

    init {
        StandIn.ensure()
        val request = Request.Builder().url(StandIn.base.replaceFirst("http", "ws")).build()
        // A read timeout of zero disables it, so the socket stays open while the test is idle
        // between steps.
        ws = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build().newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    frames += JSONObject(text)
                }

                // Failures are ignored here; a later await then fails by timing out, naming the
                // frame it wanted.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = Unit
            },
        )
        // The join must be the first frame; the server's reply to it is the ready frame awaited
        // next.
        send("join", "nick" to nick, "deviceId" to user.account.deviceId, "inviteAuthToken" to user.inviteAuthToken)
        // Blocks the constructor for up to ten seconds; id is unusable until this assignment has
        // run.
        me = await("ready").getJSONObject("me")
    }

    fun send(type: String, vararg pairs: Pair<String, Any?>) {
        // org.json drops a key whose value is put as null, so a null pair is left out of the frame
        // rather than sent as null.
        ws.send(JSONObject().put("type", type).apply { pairs.forEach { (k, v) -> put(k, v) } }.toString())
    }

    /** The first frame of [type] that [match]es, waiting up to ten seconds. */
    fun await(type: String, match: (JSONObject) -> Boolean = { true }): JSONObject {
        // Set inside the polling lambda so that the match found on the last poll is what gets
        // returned.
        var found: JSONObject? = null
        waitUntil("a $type frame") {
            found = frames.firstOrNull { it.optString("type") == type && match(it) }
            found != null
        }
        // Safe to assert non-null, because waitUntil returns only after done() has reported true,
        // which means found was set.
        return found!!
    }

    fun close() = ws.close(1000, null)
}

/** Polls [done] while running the main looper, as the app's own coroutines need it; fails after ten seconds. */
fun waitUntil(what: String, done: () -> Boolean) {
    // The wall-clock deadline is ten seconds, whatever the main looper runs in the meantime.
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        // The looper is idled only when the caller runs on the main looper's thread, which is
        // where Robolectric allows it; queued main-thread tasks run before each check.
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // A 20 ms pause gives background threads, such as the socket reader, time to deliver.
        Thread.sleep(20)
    }
    // The message names what was awaited, for example "timed out waiting for a ready frame".
    throw AssertionError("timed out waiting for $what")
}
