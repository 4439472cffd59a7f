package ru.privelor.app.data

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.PeerConnection

class VoiceCallManager(private val appContext: Context) {
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val _state = MutableStateFlow(VoiceCallState())
    private val _activeGroupVoices = MutableStateFlow<Map<String, ActiveGroupVoice>>(emptyMap())
    internal val sessions = ConcurrentHashMap<String, PeerSession>()
    internal var selfId: String? = null

    internal fun reportCallError(message: String) {
        _state.update { it.copy(errorMessage = message) }
    }

    private fun isCurrentCall(message: JSONObject): Boolean {
        val current = _state.value
        // Idle and Prompt never match. Otherwise a blank callId on either side counts as the
        // current call.
        if (current.phase == VoiceCallPhase.Idle || current.phase == VoiceCallPhase.Prompt) return false
        val callId = message.optString("callId")
        val currentCallId = current.callId
        return callId.isBlank() || currentCallId.isNullOrBlank() || callId == currentCallId
    }

    private fun participantNick(id: String): String =
        _state.value.participants.firstOrNull { it.id.sameUser(id) }?.nick
            ?.takeIf { it.isNotBlank() } ?: "Собеседник"

    private fun parseActiveGroupVoice(msg: JSONObject): ActiveGroupVoice? {
        // A missing isGroup flag counts as a group.
        if (!msg.optBoolean("isGroup", true)) return null
        val roomId = msg.optString("roomId").trim()
        val callId = msg.optString("callId").trim()
        val participants = participantsFrom(msg.optJSONArray("participants"), connected = true)
        if (roomId.isBlank() || callId.isBlank() || participants.isEmpty()) return null
        return ActiveGroupVoice(
            callId = callId,
            roomId = roomId,
            chatName = msg.optString("groupName").ifBlank { "Группа" },
            participants = participants,
        )
    }

    private fun rememberActiveGroupVoice(msg: JSONObject) {
        val voice = parseActiveGroupVoice(msg)
        // A payload that does not parse (not a group, blank ids or no participants) is a signal
        // that the room's voice session ended, so its entry is dropped.
        if (voice == null) {
            val roomId = msg.optString("roomId").trim().takeIf { it.isNotBlank() }
            val callId = msg.optString("callId").trim().takeIf { it.isNotBlank() }
            clearActiveGroupVoice(roomId, callId)
            return
        }
        _activeGroupVoices.update { it + (voice.roomId to voice) }
    }

    private fun clearActiveGroupVoice(roomId: String?, callId: String?) {
        val cleanRoomId = roomId?.takeIf { it.isNotBlank() }
        val cleanCallId = callId?.takeIf { it.isNotBlank() }
        _activeGroupVoices.update { current ->
            when {
                // With neither id, every remembered group voice is cleared.
                cleanRoomId == null && cleanCallId == null -> emptyMap()
                cleanRoomId != null -> {
                    val existing = current[cleanRoomId]
                    // With a room id, that entry goes only if no callId was given or the callId
                    // matches, so a stale end cannot drop a newer call.
                    if (existing == null || (cleanCallId != null && existing.callId != cleanCallId)) {
                        current
                    } else {
                        current - cleanRoomId
                    }
                }
                else -> current.filterValues { it.callId != cleanCallId }
            }
        }
    }

    private fun participantsFrom(
        array: JSONArray?,
        ringing: Boolean = false,
        connected: Boolean = false,
    ): List<VoiceCallParticipant> {
        if (array == null) return emptyList()
        return buildList {
            // Entries may be objects with id/nick or bare id strings. Anything else, and blank
            // ids, are skipped. Duplicates are not removed here.
            for (i in 0 until array.length()) {
                val value = array.opt(i)
                val id: String
                val nick: String
                when (value) {
                    is JSONObject -> {
                        id = value.optString("id")
                        nick = value.optString("nick")
                    }
                    is String -> {
                        id = value
                        nick = ""
                    }
                    else -> continue
                }
                if (id.isBlank()) continue
                add(
                    VoiceCallParticipant(
                        id = id,
                        nick = nick.ifBlank { "Участник" },
                        self = id.sameUser(selfId),
                        ringing = ringing,
                        connected = connected,
                    )
                )
            }
        }
    }

    private fun mergeParticipants(
        old: List<VoiceCallParticipant>,
        fresh: List<VoiceCallParticipant>,
    ): List<VoiceCallParticipant> {
        // Entries are keyed by trimmed id. Old order is kept and new ids are appended. For ids
        // already known, media flags and videoRevision come from the old entry, and self/connected
        // only ever turn on.
        val merged = linkedMapOf<String, VoiceCallParticipant>()
        old.forEach { merged[it.id.canonical()] = it }
        fresh.forEach { incoming ->
            val key = incoming.id.canonical()
            val previous = merged[key]
            merged[key] = if (previous == null) {
                incoming
            } else {
                incoming.copy(
                    nick = incoming.nick.ifBlank { previous.nick },
                    self = incoming.self || previous.self,
                    connected = incoming.connected || previous.connected,
                    speaking = previous.speaking,
                    videoActive = previous.videoActive,
                    screenSharing = previous.screenSharing,
                    videoRevision = previous.videoRevision,
                )
            }
        }
        return merged.values.toList()
    }

    private fun upsertParticipant(
        participants: List<VoiceCallParticipant>,
        item: VoiceCallParticipant,
    ): List<VoiceCallParticipant> {
        // A blank id never matches, so such an item is always appended.
        val index = participants.indexOfFirst { it.id.sameUser(item.id) }
        if (index < 0) return participants + item
        val old = participants[index]
        // Flags are OR-ed and videoRevision takes the max, so an upsert can never switch a flag
        // off.
        val merged = item.copy(
            nick = item.nick.ifBlank { old.nick },
            self = item.self || old.self,
            connected = item.connected || old.connected,
            speaking = item.speaking || old.speaking,
            videoActive = item.videoActive || old.videoActive,
            screenSharing = item.screenSharing || old.screenSharing,
            videoRevision = maxOf(item.videoRevision, old.videoRevision),
        )
        return participants.toMutableList().apply { set(index, merged) }
    }

    private fun currentVideoSendProfile(): VideoSendProfile {
        val deviceClass = deviceClass()
        val lowCostNetwork = isLowCostNetwork()
        val isGroup = _state.value.isGroup
        val people = _state.value.participants
            .count { participant -> participant.videoActive }
            .let { if (isSendingVideo()) it.coerceAtLeast(1) else it }
        val width = if (deviceClass == DeviceClass.Weak && isGroup) 640 else 1280
        val maxHeight = when {
            deviceClass == DeviceClass.Weak && isGroup -> 360
            else -> 720
        }
        val targetHeight = when {
            isGroup && people >= 5 -> 360
            isGroup && people >= 3 -> 540
            !isGroup && !lowCostNetwork -> minOf(maxHeight, 720)
            else -> maxHeight
        }.coerceAtMost(maxHeight)
        val maxFps = if (isGroup && people >= 5) 24 else 30

        val baseRate = when {
            isGroup && deviceClass == DeviceClass.Weak -> 800_000
            isGroup && lowCostNetwork -> 2_000_000
            isGroup -> 1_200_000
            lowCostNetwork -> 2_500_000
            else -> 2_000_000
        }
        // Caps never raise the base rate. A group on a metered link with 5 videos gets min(1.2M,
        // 800k) = 800k.
        val participantScaledRate = when {
            isGroup && people >= 5 -> minOf(baseRate, 800_000)
            isGroup && people >= 3 -> minOf(baseRate, 1_200_000)
            else -> baseRate
        }
        return VideoSendProfile(
            width = width,
            height = maxHeight,
            maxFps = maxFps,
            minBitrate = 350_000,
            startBitrate = if (!isGroup && lowCostNetwork) {
                minOf(1_200_000, participantScaledRate)
            } else {
                minOf(800_000, participantScaledRate)
            },
            maxBitrate = participantScaledRate,
            scaleDown = (maxHeight.toDouble() / targetHeight).coerceAtLeast(1.0),
        )
    }

    private fun currentScreenSendProfile(): VideoSendProfile {
        val metrics = appContext.resources.displayMetrics
        val displayWidth = metrics.widthPixels.coerceAtLeast(1)
        val displayHeight = metrics.heightPixels.coerceAtLeast(1)
        val fitScale = minOf(1920f / displayWidth, minOf(1080f / displayHeight, 1f))
        // The mask clears the lowest bit so both sides are even. A 1080×2400 portrait screen gives
        // fitScale 0.45, 486 raised to 640 wide and 1080 high.
        val width = ((displayWidth * fitScale).toInt() and 1.inv()).coerceAtLeast(640)
        val height = ((displayHeight * fitScale).toInt() and 1.inv()).coerceAtLeast(360)
        // With no sessions yet, the profile is sized for one receiver.
        val receivers = sessions.size.coerceAtLeast(1)
        val lowCostNetwork = isLowCostNetwork()
        val total = if (lowCostNetwork) 8_000_000 else 4_000_000
        // The share is clamped to 1.5–4 Mbps. Three receivers on a metered link get 4M/3, raised
        // to 1.5M; on a low-cost link they get 8M/3 ≈ 2.67M. minBitrate is therefore always 300k.
        val perReceiver = (total / receivers).coerceIn(1_500_000, 4_000_000)
        return VideoSendProfile(
            width = width,
            height = height,
            maxFps = if (receivers >= 4) 24 else 30,
            minBitrate = minOf(300_000, perReceiver),
            startBitrate = minOf(1_500_000, perReceiver),
            maxBitrate = perReceiver,
            scaleDown = 1.0,
        )
    }

    private fun activeVideoSendProfile(): VideoSendProfile =
        if (_state.value.screenOn) currentScreenSendProfile() else currentVideoSendProfile()

    private fun deviceClass(): DeviceClass {
        val memoryMb = runCatching {
            val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val info = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(info)
            info.totalMem / (1024L * 1024L)
        }.getOrDefault(4096L)
        val cores = Runtime.getRuntime().availableProcessors()
        return when {
            // Strong also requires Android 12 (API 31) or newer.
            memoryMb >= 6000 && cores >= 8 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                DeviceClass.Strong
            memoryMb >= 3000 && cores >= 4 -> DeviceClass.Normal
            else -> DeviceClass.Weak
        }
    }

    private fun isLowCostNetwork(): Boolean {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        val wifiOrCable = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        // Wi-Fi and Ethernet count as low cost even when marked metered. No active network counts
        // as metered.
        if (wifiOrCable) return true
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    private fun ensureNetworkWatch() {
        // This is idempotent. The field is set only after a successful registration, so a failed
        // attempt is retried on the next call.
        if (networkCallback != null) return
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                // Callbacks arrive off the main thread, so handling is moved onto the main scope.
                scope.launch { handleCapabilitiesChanged() }
            }

            override fun onLost(network: Network) {
                scope.launch { handleNetworkLost() }
            }
        }
        runCatching { cm.registerDefaultNetworkCallback(callback) }
            .onSuccess { networkCallback = callback }
    }

    private fun stopNetworkWatch() {
        val callback = networkCallback ?: return
        // The field is cleared before unregistering, so repeated stops never unregister twice.
        // Unregister errors are ignored.
        networkCallback = null
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        runCatching { cm.unregisterNetworkCallback(callback) }
    }

    private fun iceServers(): List<PeerConnection.IceServer> = listOf(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder(
            listOf(
                "turn:203.0.113.10:3478?transport=udp",
                "turn:203.0.113.10:3478?transport=tcp",
            ),
        )
            .setUsername("aura")
            .setPassword("TURN_PASSWORD_PLACEHOLDER")
            .createIceServer(),
    )

    /**
     * Ids are only trimmed; the comparison stays case-sensitive.
     */
    internal fun String.canonical(): String = trim()

    /**
     * Null or blank ids never match anything, including each other.
     */
    private fun String?.sameUser(other: String?): Boolean =
        !isNullOrBlank() && !other.isNullOrBlank() && canonical() == other.canonical()

    private enum class DeviceClass { Weak, Normal, Strong }

    companion object
}
