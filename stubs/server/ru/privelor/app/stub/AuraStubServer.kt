// Stand-in for the app's server (not the real one), in memory: one local port on okhttp's
// MockWebServer carries the REST calls (AuraRest) and the WebSocket (AuraHub). Compiled with the
// tests only, never into the app.
package ru.privelor.app.stub

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * [ringTimeoutMs]: how long a call rings unanswered before it expires. [inviteOnly]: new accounts
 * need a valid account invite.
 */
class AuraStubServer(
    private val port: Int,
    ringTimeoutMs: Long = 30_000L,
    inviteOnly: Boolean = false,
) {
    val store = AuraStore()
    val hub = AuraHub(store, ringTimeoutMs)
    private val rest = AuraRest(store, inviteOnly)
    private val server = MockWebServer()

    /** Starts serving on 127.0.0.1 and gives the base URL. */
    fun start(): String {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer keeps every request for takeRequest(); taking them keeps a long run small.
                server.takeRequest(0, TimeUnit.MILLISECONDS)
                if (request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
                    return MockResponse().withWebSocketUpgrade(hub.listener())
                }
                return try {
                    synchronized(store) { rest.handle(request) }
                } catch (e: Exception) {
                    fail(500, "server_error", "message" to e.toString())
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${server.port}"
    }

    fun shutdown() = server.shutdown()
}

/** Serves on the port given as the first argument (18731 by default) until killed. */
fun main(args: Array<String>) {
    val base = AuraStubServer(args.firstOrNull()?.toIntOrNull() ?: 18731).start()
    println("Aura stand-in server: $base (run the app or tests with -Daura.api.base=$base)")
    Thread.sleep(Long.MAX_VALUE)
}
