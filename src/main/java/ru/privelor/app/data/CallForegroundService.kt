/*
 * Keeps an ongoing voice or video call alive as a foreground service whose notification mirrors
 * the messenger's call state. onStartCommand first applies any notification button action, then
 * reads the current call state: Idle or Prompt stops the service, and any other phase posts the
 * notification and starts one collector that re-posts or stops on every later state change. A
 * partial wake lock is taken in onCreate and released in onDestroy, which also cancels the
 * collector's scope. The notification buttons send intents back to this same service, so each tap
 * returns through onStartCommand.
 */
package ru.privelor.app.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import ru.privelor.app.AuraApplication
import ru.privelor.app.MainActivity
import ru.privelor.app.R

class CallForegroundService : Service() {

    /**
     * Runs the state collector on the main thread; onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var wakeLock: PowerManager.WakeLock? = null
    private var stateJob: Job? = null
    /**
     * Any built key contains "|" separators, so the first showForeground call always posts.
     */
    private var lastNotificationKey: String = ""

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        acquireWakeLock()
    }

    /**
     * Runs for the initial start, for every notification button tap, and after a sticky restart,
     * when the intent is null and no action matches.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val voice = (application as AuraApplication).messenger().voiceCalls
        when (intent?.action) {
            ACTION_TOGGLE_MUTE -> voice.toggleMute()
            ACTION_ACCEPT -> voice.acceptIncoming()
            ACTION_HANGUP -> {
                voice.hangup()
                // Hang-up stops at once without looking at the state, since the call is being
                // ended.
                stopSelf()
                return START_NOT_STICKY
            }
        }

        val state = voice.state.value
        // Idle and Prompt need no ongoing-call notification, so the service ends instead of going
        // foreground.
        if (state.phase == VoiceCallPhase.Idle || state.phase == VoiceCallPhase.Prompt) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Posted before the collector starts, because a service launched with
        // startForegroundService must call startForeground soon after starting.
        showForeground(state)
        // Repeated start commands, one per button tap, reuse this single collector instead of
        // launching duplicates.
        if (stateJob == null) {
            stateJob = scope.launch {
                // A StateFlow replays its current value first; that repost is skipped by the key
                // check in showForeground.
                voice.state.collectLatest { next ->
                    if (next.phase == VoiceCallPhase.Idle || next.phase == VoiceCallPhase.Prompt) {
                        stopSelf()
                    } else {
                        showForeground(next)
                    }
                }
            }
        }
        // Asks the system to recreate the service if it is killed while a call is active.
        return START_STICKY
    }

    override fun onDestroy() {
        stateJob?.cancel()
        stateJob = null
        scope.cancel()
        runCatching {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        }
        wakeLock = null
        super.onDestroy()
    }

    private fun showForeground(state: VoiceCallState) {
        // Joins every field the notification or its service type depends on, so a change in any of
        // them forces a repost.
        val key = listOf(
            state.callId,
            state.phase.name,
            state.peerNick,
            state.groupName,
            state.isGroup,
            state.muted,
            state.cameraOn,
            state.screenOn,
        ).joinToString("|")
        // Skips startForeground when nothing visible has changed, such as the replayed state from
        // the collector.
        if (key == lastNotificationKey) return
        lastNotificationKey = key

        // Builds the type bitmask by OR-ing flags; a call with the camera on and no screen share
        // yields MICROPHONE or CAMERA.
        val callType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            buildList {
                add(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
                if (state.cameraOn) add(ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
                if (state.screenOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            }.fold(0) { acc, bit -> acc or bit }
        } else {
            0
        }

        val notification = buildNotification(state)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // If the system rejects the requested types, retry without media projection,
            // then without any type.
            runCatching {
                startForeground(NOTIFICATION_ID, notification, callType)
            }.recoverCatching {
                // AND with the inverse clears only the media projection bit, so microphone and
                // camera types stay requested.
                val downgraded = callType and
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION.inv()
                startForeground(NOTIFICATION_ID, notification, downgraded)
            }.onFailure {
                // Final attempt with no types; an exception thrown here is not caught and leaves
                // showForeground.
                startForeground(NOTIFICATION_ID, notification)
            }
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Picks the buttons from the phase: while Incoming, the first action accepts and the second
     * declines; otherwise the first toggles mute and the second ends the call.
     */
    private fun buildNotification(state: VoiceCallState): Notification {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_OPEN_CALL, true)
        }
        // Each PendingIntent has its own request code, so the open, mute, accept and hang-up
        // intents never replace one another.
        val openPending = PendingIntent.getActivity(
            this,
            REQUEST_OPEN,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val mutePending = PendingIntent.getService(
            this,
            REQUEST_MUTE,
            Intent(this, CallForegroundService::class.java).setAction(ACTION_TOGGLE_MUTE),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val acceptPending = PendingIntent.getService(
            this,
            REQUEST_ACCEPT,
            Intent(this, CallForegroundService::class.java).setAction(ACTION_ACCEPT),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val hangupPending = PendingIntent.getService(
            this,
            REQUEST_HANGUP,
            Intent(this, CallForegroundService::class.java).setAction(ACTION_HANGUP),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Blank names fall back to a generic group or one-to-one call title.
        val title = if (state.isGroup) {
            state.groupName.ifBlank { "Групповой звонок" }
        } else {
            state.peerNick.ifBlank { "Звонок Aura" }
        }
        val ringing = state.phase == VoiceCallPhase.Incoming
        // A muted call with the camera on and no screen share reads "Микрофон выключен · камера
        // включена".
        val body = if (ringing) "Входящий звонок" else buildList {
            add(if (state.muted) "Микрофон выключен" else "Микрофон включён")
            if (state.cameraOn) add("камера включена")
            if (state.screenOn) add("демонстрация экрана")
        }.joinToString(" · ")
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(openPending)
            .addAction(
                0,
                if (ringing) "Принять" else if (state.muted) "Включить микрофон" else "Выключить микрофон",
                if (ringing) acceptPending else mutePending,
            )
            .addAction(0, if (ringing) "Отклонить" else "Завершить", hangupPending)
            .build()
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel keeps its current settings, so the channel is created only once.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Звонки Aura", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Текущий голосовой или видеозвонок"
                setSound(null, null)
                enableVibration(false)
            },
        )
    }

    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) return
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "$packageName:ongoing-call",
        ).apply {
            // Without reference counting, one release in onDestroy frees the lock however many
            // times it was acquired.
            setReferenceCounted(false)
            acquire()
        }
    }

    companion object {
        private const val CHANNEL_ID = "aura_ongoing_call"
        private const val NOTIFICATION_ID = 23015
        private const val REQUEST_OPEN = 23016
        private const val REQUEST_MUTE = 23017
        private const val REQUEST_HANGUP = 23018
        private const val REQUEST_ACCEPT = 23019
        private const val ACTION_TOGGLE_MUTE = "ru.privelor.app.call.TOGGLE_MUTE"
        private const val ACTION_HANGUP = "ru.privelor.app.call.HANGUP"
        private const val ACTION_ACCEPT = "ru.privelor.app.call.ACCEPT"
        const val EXTRA_OPEN_CALL = "aura_open_call"

        /**
         * The started service must then go foreground; onStartCommand stops it instead when the
         * phase is Idle or Prompt.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, CallForegroundService::class.java),
            )
        }

        /**
         * Stopping ends up in onDestroy, which cancels the collector and releases the wake lock.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, CallForegroundService::class.java))
        }
    }
}
