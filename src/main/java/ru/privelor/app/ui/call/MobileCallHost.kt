package ru.privelor.app.ui.call

import android.Manifest
import android.app.Activity
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.privelor.app.data.AuraUser
import ru.privelor.app.data.DiscordController
import ru.privelor.app.data.VoiceCallManager
import ru.privelor.app.data.VoiceCallParticipant
import ru.privelor.app.data.VoiceCallPhase
import ru.privelor.app.data.VoiceCallState
import ru.privelor.app.ui.discord.Avatar
import ru.privelor.app.ui.discord.DiscordColors
import ru.privelor.app.ui.telegram.TelegramColors

private val AcceptGreen = Color(0xFF23A55A)
private val HangupRed = Color(0xFFF23F43)

/** The glyphs of one look, from the top-level vals in CallGlyphIcons.kt. */
private class CallGlyphs(
    val minimize: @Composable () -> Unit,
    val accept: @Composable () -> Unit,
    val reject: @Composable () -> Unit,
    val switchCamera: @Composable () -> Unit,
    val hangup: @Composable () -> Unit,
    val more: @Composable () -> Unit,
    val close: @Composable () -> Unit,
)

private val DiscordGlyphs = CallGlyphs(
    discordMinimizeIcon, discordAcceptIcon, discordRejectIcon, discordSwitchCameraIcon, discordHangupIcon, discordMoreIcon, discordCloseIcon,
)
private val TelegramGlyphs = CallGlyphs(
    telegramMinimizeIcon, telegramAcceptIcon, telegramRejectIcon, telegramSwitchCameraIcon, telegramHangupIcon, telegramMoreIcon, telegramCloseIcon,
)

/**
 * The call screens over the messenger: the prompt before calling, the incoming and outgoing ring,
 * the call itself (or its bar while minimised) and the call's errors, for [controller]'s calls in
 * the look of [style]. Asks the system for the microphone, camera and screen capture as the
 * manager's state requests them.
 */
@Composable
fun MobileCallHost(controller: DiscordController, style: MobileCallStyle, modifier: Modifier = Modifier) {
    val calls = controller.voiceCalls
    val state by calls.state.collectAsState()
    val ui by controller.state.collectAsState()
    val users = remember(ui.me, ui.friends, ui.dms) {
        (listOfNotNull(ui.me) + ui.friends + ui.dms.flatMap { it.members }).associateBy { it.id }
    }
    CallPermissionRequests(calls, state)
    val telegram = style == MobileCallStyle.Telegram
    val glyphs = if (telegram) TelegramGlyphs else DiscordGlyphs
    val bg = if (telegram) TelegramColors.Bg else DiscordColors.Sheet
    val title = if (state.isGroup) state.groupName.ifBlank { "Групповой звонок" } else state.peerNick.ifBlank { "Собеседник" }
    val live = state.phase != VoiceCallPhase.Idle && state.phase != VoiceCallPhase.Prompt
    BackHandler(enabled = live && !state.minimized) { calls.minimize() }
    Box(modifier.fillMaxSize()) {
        when {
            state.phase == VoiceCallPhase.Prompt -> Column(
                Modifier.align(Alignment.Center).padding(24.dp).clip(RoundedCornerShape(16.dp)).background(bg).padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(if (state.isGroup) "Начать звонок в «$title»?" else "Позвонить $title?", color = Color.White, fontSize = 17.sp)
                Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    CallButton("Отмена", HangupRed, glyphs.close) { calls.cancelPreparedCall() }
                    CallButton("Позвонить", AcceptGreen, placeCallIcon) { calls.confirmPreparedCall() }
                }
            }
            !live -> Unit
            state.minimized -> Row(
                Modifier.fillMaxWidth().background(if (telegram) TelegramColors.Blue else AcceptGreen).statusBarsPadding()
                    .clickable { calls.restore() }.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("$title · ${callStatus(state, callClock(state.connectedAt))}", color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Box(Modifier.clickable { calls.hangup() }.semantics { contentDescription = "Завершить" }) { minimizedHangupIcon() }
            }
            else -> CallScreen(calls, state, users, title, telegram, glyphs, bg)
        }
        state.error?.let { error ->
            LaunchedEffect(error) {
                delay(4_000)
                calls.consumeError()
            }
            Row(
                Modifier.align(Alignment.BottomCenter).padding(16.dp).clip(RoundedCornerShape(12.dp))
                    .background(Color(0xEE222222)).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(error, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f, fill = false))
                Box(Modifier.padding(start = 8.dp).clickable { calls.consumeError() }.semantics { contentDescription = "Закрыть" }) { glyphs.close() }
            }
        }
    }
}

@Composable
private fun CallPermissionRequests(calls: VoiceCallManager, state: VoiceCallState) {
    val context = LocalContext.current
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { calls.onMicrophonePermissionResult(it) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { calls.onCameraPermissionResult(it) }
    val screen = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        calls.onScreenCapturePermissionResult(it.resultCode == Activity.RESULT_OK, it.data)
    }
    LaunchedEffect(state.needsMicrophonePermission) {
        if (state.needsMicrophonePermission) mic.launch(Manifest.permission.RECORD_AUDIO)
    }
    LaunchedEffect(state.needsCameraPermission) {
        if (state.needsCameraPermission) camera.launch(Manifest.permission.CAMERA)
    }
    LaunchedEffect(state.needsScreenCapturePermission) {
        if (!state.needsScreenCapturePermission) return@LaunchedEffect
        runCatching { screen.launch(context.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent()) }
            .onFailure { calls.onScreenCapturePermissionResult(false, null) }
        // The system dialog is asked for once; its answer comes back through the launcher.
        calls.consumeScreenCaptureRequest()
    }
}

private fun callStatus(state: VoiceCallState, now: Long): String = when (state.phase) {
    VoiceCallPhase.Incoming -> if (state.isGroup) "Звонок в группе" else "Входящий звонок"
    VoiceCallPhase.Outgoing -> "Вызов…"
    VoiceCallPhase.Connecting -> "Соединение…"
    else -> ((now - state.connectedAt).coerceAtLeast(0) / 1000).let { "%02d:%02d".format(it / 60, it % 60) }
}

/** The clock a call's time is read on: it ticks each second, for the call screen and the minimised bar alike. */
@Composable
private fun callClock(connectedAt: Long): Long {
    val now by produceState(System.currentTimeMillis(), connectedAt) {
        while (true) {
            value = System.currentTimeMillis()
            delay(1_000)
        }
    }
    return now
}

@Composable
private fun CallScreen(
    calls: VoiceCallManager,
    state: VoiceCallState,
    users: Map<String, AuraUser>,
    title: String,
    telegram: Boolean,
    glyphs: CallGlyphs,
    bg: Color,
) {
    val now = callClock(state.connectedAt)
    var more by remember { mutableStateOf(false) }
    val inCall = state.phase == VoiceCallPhase.Connecting || state.phase == VoiceCallPhase.Active
    Column(Modifier.fillMaxSize().background(bg).statusBarsPadding().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.clickable { calls.minimize() }.padding(6.dp).semantics { contentDescription = "Свернуть" }) { glyphs.minimize() }
        }
        Text(title, color = Color.White, fontSize = 24.sp, modifier = Modifier.padding(top = 8.dp))
        Text(callStatus(state, now), color = Color(0xFFAAAAAA), fontSize = 15.sp, modifier = Modifier.padding(top = 4.dp))
        Box(Modifier.fillMaxWidth().weight(1f).padding(vertical = 16.dp)) {
            CallMedia(calls, state, users, telegram)
        }
        if (inCall && more) {
            Row(Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                CallButton("Динамик", toggled(state.speakerOn)) { calls.toggleSpeaker() }
                CallButton(if (state.screenOn) "Остановить показ" else "Экран", toggled(state.screenOn)) { calls.toggleScreenShare() }
                if (state.cameraOn) CallButton("Повернуть", toggled(false), glyphs.switchCamera) { calls.switchCamera() }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            when (state.phase) {
                VoiceCallPhase.Incoming -> {
                    CallButton("Отклонить", HangupRed, glyphs.reject) { calls.rejectIncoming() }
                    CallButton("Принять", AcceptGreen, glyphs.accept) { calls.acceptIncoming() }
                }
                else -> {
                    if (inCall) {
                        CallButton(if (state.muted) "Включить микрофон" else "Выключить микрофон", toggled(state.muted)) { calls.toggleMute() }
                        CallButton(if (state.cameraOn) "Выключить камеру" else "Камера", toggled(state.cameraOn)) { calls.toggleCamera() }
                        CallButton("Ещё", toggled(more), glyphs.more) { more = !more }
                    }
                    CallButton(if (state.phase == VoiceCallPhase.Outgoing) "Отменить" else "Завершить", HangupRed, glyphs.hangup) { calls.hangup() }
                }
            }
        }
    }
}

private fun toggled(on: Boolean) = if (on) Color(0xFFE6E6E6) else Color(0x33FFFFFF)

/** The other side's video (or the people in the call) with this device's own picture in a corner. */
@Composable
private fun BoxScope.CallMedia(calls: VoiceCallManager, state: VoiceCallState, users: Map<String, AuraUser>, telegram: Boolean) {
    val egl = calls.sharedEglContext()
    val sender = state.participants.firstOrNull { !it.self && it.videoActive }
    val remote = sender?.let { calls.remoteVideo(it.id) }
    when {
        egl != null && remote != null -> key(sender.videoRevision) {
            CallVideoView(remote, egl, mirror = false, modifier = Modifier.fillMaxSize().semantics { contentDescription = "Видео: ${sender.nick}" })
        }
        state.isGroup && telegram -> {
            val items = state.participants
            val content = TelegramGroupParticipantContent(items, users, state)
            LazyColumn(Modifier.fillMaxSize()) {
                items(
                    items.size,
                    TelegramGroupItemKey({ (it as VoiceCallParticipant).id }, items),
                    TelegramGroupContentTypeAt(TelegramGroupItemsKeyDefault, items),
                ) { content(this, it) }
            }
        }
        else -> Row(Modifier.align(Alignment.Center), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            state.participants.filter { !it.self || state.isGroup }.forEach { p ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        Modifier.clip(CircleShape).background(if (p.speaking) AcceptGreen else Color.Transparent).padding(3.dp),
                    ) { Avatar(users[p.id]?.resolvedAvatar(), p.nick, if (state.isGroup) 64.dp else 110.dp, userId = p.id) }
                    Text(p.nick, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
                    if (p.speaking) Text("говорит", color = AcceptGreen, fontSize = 12.sp)
                }
            }
        }
    }
    val local = calls.localVideo()
    if (egl != null && local != null && (state.cameraOn || state.screenOn)) {
        CallVideoView(
            local,
            egl,
            mirror = state.cameraOn && state.frontCamera,
            modifier = Modifier.align(Alignment.TopEnd).size(96.dp, 140.dp).semantics { contentDescription = "Своё видео" },
        )
    }
}

@Composable
private fun CallButton(label: String, color: Color, icon: (@Composable () -> Unit)? = null, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick).padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(56.dp).clip(CircleShape).background(color), contentAlignment = Alignment.Center) { icon?.invoke() }
        Text(label, color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
    }
}
