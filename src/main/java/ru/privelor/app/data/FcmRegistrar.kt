/*
 * Keeps the device's Firebase push token in the "aura" preferences and mirrors registration
 * progress in a PushRegistrationState flow. A token comes from refreshToken's asynchronous
 * Firebase request or from onNewToken. Both pass it through storeToken, which saves it and keeps
 * it in memory, and then hand it to the app's messenger. onServerRegistration records the server's
 * answer, and refreshStatus rebuilds status fields from preferences. unregister sends the token
 * out, wipes every key and resets the state.
 */
package ru.privelor.app.data

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.privelor.app.AuraApplication

object FcmRegistrar {
    private const val TAG = "AuraFcm"
    private const val PREFS = "aura"
    private const val KEY_TOKEN = "aura_fcm_token"
    /**
     * Token last confirmed by the server; a token counts as registered only while it equals the
     * one under KEY_TOKEN.
     */
    private const val KEY_REGISTERED_TOKEN = "aura_fcm_registered_token"
    private const val KEY_SERVER_READY = "aura_fcm_server_ready"
    /**
     * Separates a stored false from no answer yet, so refreshStatus reports serverReady as null
     * until onServerRegistration has run.
     */
    private const val KEY_SERVER_READY_KNOWN = "aura_fcm_server_ready_known"

    private val _state = MutableStateFlow(PushRegistrationState())
    val state: StateFlow<PushRegistrationState> = _state.asStateFlow()

    /**
     * Set only by storeToken and cleared by unregister; Volatile so writes are seen by callers on
     * other threads.
     */
    @Volatile
    private var pendingToken: String? = null

    /**
     * A blank stored value counts as no token.
     */
    fun savedToken(context: Context): String? =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, null)
            ?.takeIf { it.isNotBlank() }

    fun refreshStatus(context: Context) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val token = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
        val registered = prefs.getString(KEY_REGISTERED_TOKEN, null)
        val serverReady = if (prefs.getBoolean(KEY_SERVER_READY_KNOWN, false)) {
            prefs.getBoolean(KEY_SERVER_READY, false)
        } else {
            null
        }
        // Only status fields are replaced; checkingToken and lastError keep their current values.
        _state.update {
            it.copy(
                statusChecked = true,
                tokenAvailable = token != null,
                registeredOnServer = token != null && token == registered,
                serverReady = serverReady,
                systemNotificationsEnabled = AuraNotify.areSystemNotificationsEnabled(app),
                batteryUnrestricted = AuraNotify.isBatteryUnrestricted(app),
                backgroundRestricted = AuraNotify.isBackgroundRestricted(app),
            )
        }
    }

    /** Запросить свежий токен у Firebase и сохранить локально (работает без соединения с Аурой). */
    fun refreshToken(context: Context) {
        // Status is rebuilt first so it is current even when Firebase fails below.
        refreshStatus(context)
        _state.update { it.copy(checkingToken = true, lastError = null) }
        val tokenResult = runCatching {
            // initializeApp returns null when no default options are found, so an already created
            // default instance is tried instead.
            val app = FirebaseApp.initializeApp(context.applicationContext)
                ?: runCatching { FirebaseApp.getInstance() }.getOrNull()
            if (app == null) {
                _state.update {
                    it.copy(checkingToken = false, lastError = "Firebase не удалось инициализировать")
                }
                // runCatching is inline, so this returns from refreshToken itself and skips the
                // exception handler below.
                return
            }
            // The request is asynchronous: refreshToken returns with checkingToken still true and
            // the listener settles the state.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "token failed", task.exception)
                    _state.update {
                        it.copy(
                            checkingToken = false,
                            lastError = task.exception?.localizedMessage
                                ?: "Не удалось получить push-токен",
                        )
                    }
                    return@addOnCompleteListener
                }
                val token = task.result?.takeIf { it.isNotBlank() } ?: return@addOnCompleteListener
                storeToken(context, token)
                _state.update {
                    it.copy(
                        checkingToken = false,
                        tokenAvailable = true,
                        lastError = null,
                    )
                }
                deliverPendingToMessenger(context)
            }
        }
        // Catches only failures thrown while starting the request; a failed token task is handled
        // in the listener.
        tokenResult.exceptionOrNull()?.let { error ->
            Log.w(TAG, "Firebase init: ${error.message}")
            _state.update {
                it.copy(
                    checkingToken = false,
                    lastError = error.localizedMessage ?: "Ошибка Firebase",
                )
            }
        }
    }

    /**
     * A pushed token is unconfirmed, so registeredOnServer drops to false at once.
     */
    fun onNewToken(context: Context, token: String) {
        if (token.isBlank()) return
        storeToken(context, token)
        _state.update {
            it.copy(
                checkingToken = false,
                tokenAvailable = true,
                registeredOnServer = false,
                lastError = null,
            )
        }
        deliverPendingToMessenger(context)
    }

    /**
     * Uses only the in-memory token; after a process restart nothing is sent until storeToken runs
     * again.
     */
    fun flushToSocket(send: (String) -> Unit) {
        val token = pendingToken ?: return
        if (token.isNotBlank()) send(token)
    }

    /**
     * The saved token is marked registered only when stored is true and a token exists.
     */
    fun onServerRegistration(context: Context, stored: Boolean, serverReady: Boolean) {
        val app = context.applicationContext
        val token = savedToken(app)
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_SERVER_READY_KNOWN, true)
            .putBoolean(KEY_SERVER_READY, serverReady)
            .also { editor ->
                if (stored && token != null) {
                    editor.putString(KEY_REGISTERED_TOKEN, token)
                } else {
                    editor.remove(KEY_REGISTERED_TOKEN)
                }
            }
            .apply()
        _state.update {
            it.copy(
                registeredOnServer = stored && token != null,
                serverReady = serverReady,
                lastError = when {
                    // A refusal outranks the readiness message when both flags are false.
                    !stored -> "Сервер не принял push-токен"
                    !serverReady -> "На сервере не подключён Firebase"
                    else -> null
                },
            )
        }
        // Re-reads preferences so the status fields agree with what was just written.
        refreshStatus(app)
    }

    fun unregister(context: Context, send: (String) -> Unit) {
        val app = context.applicationContext
        val token = savedToken(app)
        // Sent before clearing, since savedToken returns null afterwards.
        token?.let { send(it) }
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_TOKEN)
            .remove(KEY_REGISTERED_TOKEN)
            .remove(KEY_SERVER_READY)
            .remove(KEY_SERVER_READY_KNOWN)
            .apply()
        pendingToken = null
        // Replaces the whole state, so checkingToken, lastError and the token fields fall back to
        // defaults.
        _state.value = PushRegistrationState(
            statusChecked = true,
            systemNotificationsEnabled = AuraNotify.areSystemNotificationsEnabled(app),
            batteryUnrestricted = AuraNotify.isBatteryUnrestricted(app),
            backgroundRestricted = AuraNotify.isBackgroundRestricted(app),
        )
        // A failed delete at Firebase is only logged; local data is already gone.
        runCatching { FirebaseMessaging.getInstance().deleteToken() }
            .onFailure { Log.w(TAG, "delete token: ${it.message}") }
    }

    fun deliverPendingToMessenger(context: Context) {
        // Does nothing unless the application is AuraApplication.
        val app = context.applicationContext as? AuraApplication ?: return
        val token = pendingToken ?: savedToken(context) ?: return
        // Messenger exceptions are swallowed, so a failed handoff leaves no error in the state.
        runCatching {
            app.messenger().registerFcmToken(token)
        }
    }

    private fun storeToken(context: Context, token: String) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Read before the write so that a changed token clears the registered mark, while
        // rewriting the same token keeps it.
        val previous = prefs.getString(KEY_TOKEN, null)
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .also { editor ->
                if (previous != token) editor.remove(KEY_REGISTERED_TOKEN)
            }
            .apply()
        pendingToken = token
    }
}
