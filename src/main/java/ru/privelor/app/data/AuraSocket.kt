package ru.privelor.app.data

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * WebSocket-клиент: JSON-сообщения с полем type.
 */
class AuraSocket(private val httpBase: String = "https://messenger.example".trimEnd('/')) {
    private val client = OkHttpClient.Builder()
        .pingInterval(25, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(0, java.util.concurrent.TimeUnit.MILLISECONDS)
        .build()

    private var socket: WebSocket? = null
    private val open = AtomicBoolean(false)

    val isOpen: Boolean get() = open.get()

    /**
     * There is no replay, so late collectors miss earlier events. Overflow drops the oldest event,
     * so tryEmit from listener threads never fails.
     */
    private val _events = MutableSharedFlow<JSONObject>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<JSONObject> = _events.asSharedFlow()

    fun connect() {
        // This is a no-op while a socket exists, including one that is still connecting.
        if (socket != null) return
        val wsUrl = httpBase.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        val request = Request.Builder().url(wsUrl).build()
        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // События от устаревшего сокета игнорируем.
                if (socket !== webSocket) return
                open.set(true)
                _events.tryEmit(JSONObject().put("type", "_socket_open"))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (socket !== webSocket) return
                // Frames that are not a JSON object are dropped silently.
                val msg = try { JSONObject(text) } catch (_: Exception) { return }
                _events.tryEmit(msg)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Echo the close to finish the handshake; onClosed follows.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (socket !== webSocket) return
                open.set(false)
                socket = null
                _events.tryEmit(JSONObject().put("type", "_socket_closed"))
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (socket !== webSocket) return
                open.set(false)
                socket = null
                _events.tryEmit(JSONObject().put("type", "_socket_error").put("error", t.message ?: "network"))
            }
        }
        socket = client.newWebSocket(request, listener)
    }

    fun disconnect() {
        // The socket is cleared before closing, so its later callbacks fail the identity check and
        // no _socket_closed event is emitted.
        open.set(false)
        val s = socket
        socket = null
        s?.close(1000, "bye")
    }

    fun send(type: String, build: JSONObject.() -> Unit = {}): Boolean {
        val payload = JSONObject().put("type", type)
        payload.build()
        // Returns false when not connected, or when OkHttp refuses to queue the frame.
        val s = socket ?: return false
        return s.send(payload.toString())
    }

    fun join(nick: String, deviceId: String, preferredInterface: String, statusMode: String = "active", inviteAuthToken: String = "") {
        send("join") {
            put("nick", nick)
            put("deviceId", deviceId)
            put("inviteAuthVersion", 1)
            put("inviteAuthToken", inviteAuthToken)
            // Any other interface value leaves the key out.
            if (preferredInterface == "discord" || preferredInterface == "telegram") {
                put("preferredInterface", preferredInterface)
            }
            put("statusMode", statusMode)
            put("deviceMeta", JSONObject()
                .put("platform", "android")
                .put("app", "aura-android")
                .put("versionCode", 31)
                .put("versionName", "3.4.3")
                .put("android", android.os.Build.VERSION.RELEASE)
                .put("model", android.os.Build.MODEL))
        }
    }
}
