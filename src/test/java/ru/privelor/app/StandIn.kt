package ru.privelor.app

import java.net.BindException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Base64
import java.util.UUID
import org.json.JSONObject
import ru.privelor.app.data.AuraApi
import ru.privelor.app.stub.AuraStubServer

/**
 * The stand-in server for tests: started once per JVM on the port that BuildConfig.AURA_API_BASE
 * names, and accounts made through AuraApi's own sign-up calls.
 */
object StandIn {
    val base: String = BuildConfig.AURA_API_BASE.trimEnd('/')

    /** How long calls ring unanswered on the tests' server. */
    const val RING_MS = 5_000L

    private const val RUNNING = "aura.standin.running"

    fun ensure() {
        // Robolectric may load this class again in another sandbox; a system property is JVM-wide.
        synchronized(System.getProperties()) {
            if (System.getProperty(RUNNING) != null) return
            val port = URI(base).port
            check(port > 0) { "run the tests with -Daura.api.base=http://127.0.0.1:18731" }
            try {
                AuraStubServer(port, ringTimeoutMs = RING_MS).start()
            } catch (_: BindException) {
                // A stand-in started from the README command already serves this port.
            }
            System.setProperty(RUNNING, base)
        }
    }

    fun nick(): String = "u" + UUID.randomUUID().toString().take(8)

    fun email(): String = "${nick()}@aura.test"

    fun device(): String = UUID.randomUUID().toString()

    /** A verified address without an account: the token registration takes. */
    fun emailToken(email: String, deviceId: String): String {
        ensure()
        val code = (AuraApi.requestEmailCode(email, deviceId) as AuraApi.RequestCodeResult.Ok).devCode!!
        return (AuraApi.verifyEmailCode(email, code, deviceId) as AuraApi.VerifyCodeResult.New).emailToken
    }

    /** A new account signed in on [deviceId]. */
    fun account(nick: String = nick(), deviceId: String = device(), look: String = "telegram"): AuraApi.RegisterResult.Ok =
        AuraApi.register(emailToken(email(), deviceId), nick, deviceId, look) as AuraApi.RegisterResult.Ok

    /** Publishes an app version, as an operator does; gives the server's update info. */
    fun publishUpdate(versionCode: Int, versionName: String, notes: String, apk: ByteArray, force: Boolean = false): JSONObject =
        request(
            "POST",
            "/api/app/update",
            JSONObject()
                .put("versionCode", versionCode)
                .put("versionName", versionName)
                .put("force", force)
                .put("notes", notes)
                .put("apkBase64", Base64.getEncoder().encodeToString(apk)),
        ).let { JSONObject(String(it, Charsets.UTF_8)) }

    /** The body of a GET of [pathOrUrl] (a path on the base or a full URL). */
    fun fetch(pathOrUrl: String): ByteArray = request("GET", pathOrUrl, null)

    private fun request(method: String, pathOrUrl: String, body: JSONObject?): ByteArray {
        ensure()
        val url = if (pathOrUrl.startsWith("http")) pathOrUrl else base + pathOrUrl
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        check(conn.responseCode in 200..299) { "$method $url: ${conn.responseCode}" }
        return conn.inputStream.use { it.readBytes() }.also { conn.disconnect() }
    }
}
