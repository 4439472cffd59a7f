/*
 * Shows the settings screen: a header above either the section list or one section's page, chosen
 * by a remembered detail value that starts as null. Each page keeps its editable values in
 * remembered state, seeded from DiscordUiState or controller.prefs. Some pages write changes to
 * prefs at once. Others launch suspend helpers in the page's coroutine scope and hand them the
 * busy and error states they update. Back navigation clears detail first and closes the screen
 * only from the list. The system-notification reader, push button, idea form, send check and idea
 * categories are internal and are used outside this file too.
 */
package ru.privelor.app.ui.discord

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.privelor.app.data.AuraCacheCleaner
import ru.privelor.app.data.AuraNotify
import ru.privelor.app.data.DiscordController
import ru.privelor.app.data.DiscordUiState
import ru.privelor.app.data.FcmRegistrar
import ru.privelor.app.data.IdeaFormDraftStore
import ru.privelor.app.data.PushStatusAction
import ru.privelor.app.ui.IdeaFormSession
import ru.privelor.app.ui.chat.WhatsNewCatalog
import ru.privelor.app.ui.chat.WhatsNewRoadBoard
import ru.privelor.app.ui.ideaCooldownHint

/**
 * S is only an alias for the UserSettingsIcons object; every S.x below reads one of its stored
 * lambdas.
 */
private val S = UserSettingsIcons

/**
 * Gives the header title for each section. The when is an expression over the enum, so a new
 * SettingsDetail entry will not compile until it has a case here, in icon() and in the screen's
 * page switch.
 */
private fun SettingsDetail.title(): String = when (this) {
    SettingsDetail.Profile -> "Профиль"
    SettingsDetail.Appearance -> "Оформление"
    SettingsDetail.Interface -> "Интерфейс"
    SettingsDetail.Notifications -> "Уведомления"
    SettingsDetail.Animations -> "Анимации"
    SettingsDetail.Voice -> "Голос"
    SettingsDetail.Idea -> "Предложить идею"
    SettingsDetail.WhatsNew -> "Что нового"
    SettingsDetail.Storage -> "Хранилище"
    SettingsDetail.About -> "О приложении"
}

/**
 * Gives the list-row icon for each section. Profile reuses the 18.dp profile card icon, while
 * every other section uses its 22.dp muted row icon.
 */
private fun SettingsDetail.icon(): @Composable () -> Unit = when (this) {
    SettingsDetail.Profile -> S.profileIcon
    SettingsDetail.Appearance -> S.appearanceRowIcon
    SettingsDetail.Interface -> S.interfaceRowIcon
    SettingsDetail.Notifications -> S.notificationsRowIcon
    SettingsDetail.Animations -> S.animationsRowIcon
    SettingsDetail.Voice -> S.voiceRowIcon
    SettingsDetail.Idea -> S.ideaRowIcon
    SettingsDetail.WhatsNew -> S.whatsNewRowIcon
    SettingsDetail.Storage -> S.storageRowIcon
    SettingsDetail.About -> S.aboutRowIcon
}

/** The user's settings: a list of sections, each opening its page. */
@Composable
internal fun UserSettingsScreen(controller: DiscordController, state: DiscordUiState, onClose: () -> Unit, onLogout: () -> Unit) {
    // detail is null for the section list and holds the open section otherwise. Because it is
    // remembered, it goes back to the list only when the user navigates or the screen leaves
    // composition.
    var detail by remember { mutableStateOf<SettingsDetail?>(null) }
    // Back steps out in two stages: with a section open it returns to the list, and only from the
    // list does it call onClose.
    BackHandler { if (detail != null) detail = null else onClose() }
    Column(Modifier.fillMaxSize().background(DiscordColors.Main)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (detail != null) {
                // The back arrow appears only inside a section and does the same as system back
                // from there.
                HeaderIconButton({ detail = null }, 44.dp, content = DiscordAppIconsAndHints.settingsBackIcon)
            }
            // The title follows detail: "Настройки" for the list, and the section's title()
            // otherwise.
            Text(
                detail?.title() ?: "Настройки",
                Modifier.weight(1f).padding(start = 8.dp),
                color = DiscordColors.Text,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            // The close button calls onClose directly, even with a section open, without passing
            // through the list.
            HeaderIconButton(onClose, 44.dp, content = S.closeIcon)
        }
        // One vertical scroll wraps both the list and each page. The pages here lay out plain
        // cards and add no scroll of their own.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            when (detail) {
                // Rows follow SettingsDetail.entries declaration order. Tapping one sets detail,
                // which swaps the list for that page on the next recomposition.
                null -> SettingsDetail.entries.forEach { d ->
                    Row(
                        Modifier.fillMaxWidth().clickable { detail = d }.padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // icon() returns the lambda itself; the second pair of parentheses is what
                        // draws it.
                        d.icon()()
                        Text(d.title(), Modifier.padding(start = 14.dp).weight(1f), color = DiscordColors.TextBright, fontSize = 16.sp)
                        // The splash's own mark counts too, so a notice seen there isn't flagged again.
                        if (d == SettingsDetail.WhatsNew && WhatsNewCatalog.hasUnseenNotice(controller.prefs.whatsNewSeenVersion)) {
                            // The label is shown when the seen version saved in prefs, read at
                            // composition, leaves an unseen notice.
                            Text("Новое", color = DiscordColors.Accent, fontSize = 13.sp)
                        }
                    }
                }
                // The profile, appearance, interface and notification pages also take state; the
                // rest work only through controller and its prefs.
                SettingsDetail.Profile -> ProfilePage(controller, state)
                SettingsDetail.Appearance -> AppearancePage(controller, state)
                SettingsDetail.Interface -> InterfacePage(controller, state)
                SettingsDetail.Notifications -> NotificationsPage(controller, state)
                SettingsDetail.Animations -> AnimationsPage(controller)
                SettingsDetail.Voice -> VoicePage(controller)
                SettingsDetail.Idea -> IdeaPage(controller)
                SettingsDetail.WhatsNew -> WhatsNewPage(controller)
                SettingsDetail.Storage -> StoragePage(controller)
                // About has no page function of its own. It is a single card whose pill calls
                // onLogout straight away, with no confirmation step.
                SettingsDetail.About -> HomeCard {
                    SettingsCardHead("Aura", "Мессенджер", Color(4278233340L), S.aboutCardIcon)
                    Row(Modifier.padding(top = 8.dp)) { HomePill("Выйти", DiscordColors.Danger, onLogout) }
                }
            }
        }
    }
}

/**
 * Shows a labelled switch whose whole row is the tap target. The Switch gets a null handler, so it
 * only displays checked, and onChange receives the inverted value: tapping a row showing true
 * calls onChange(false). The caller must update checked for the switch to move.
 */
@Composable
private fun SettingsSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = DiscordColors.TextBright, fontSize = 15.sp)
        Switch(checked, null)
    }
}

@Composable
private fun ProfilePage(controller: DiscordController, state: DiscordUiState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The fields are remembered without keys, so they are seeded once when the page opens and
    // later changes to state.me do not overwrite typing. The nick falls back to the prefs nick,
    // then to an empty string.
    val nick = remember { mutableStateOf(state.me?.nick ?: controller.prefs.nick.orEmpty()) }
    val bio = remember { mutableStateOf(state.me?.bio.orEmpty()) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    HomeCard {
        SettingsCardHead("Профиль", "Ник и пара слов о себе", Color(4283983346L), S.profileIcon)
        HomeField(nick.value, { nick.value = it }, "Ник")
        HomeField(bio.value, { bio.value = it }, "О себе", Modifier.padding(top = 8.dp), singleLine = false)
        // The error line is drawn only while error is non-null; each save attempt clears it before
        // launching.
        error.value?.let { Text(it, Modifier.padding(top = 6.dp), color = DiscordColors.Danger, fontSize = 13.sp) }
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.End) {
            HomePill(if (saving.value) "Сохраняем…" else "Сохранить профиль") {
                // saving is set before the coroutine starts, so taps are ignored and the busy
                // label shows for as long as it stays true. Both the saving and error states go to
                // saveProfileSettings.
                if (!saving.value) {
                    saving.value = true
                    error.value = null
                    scope.launch { saveProfileSettings(controller, context, nick, bio, saving, error) }
                }
            }
        }
    }
    HomeCard {
        SettingsCardHead("Пригласить друга", "Ссылка-приглашение в Aura", Color(4293608862L), S.inviteCardIcon)
        // The label follows state.accountInviteCreating from the controller's state, not a local
        // flag. The click handler is a CreateAccountInvite built from controller.
        HomePill(if (state.accountInviteCreating) "Создаём…" else "Создать ссылку", onClick = CreateAccountInvite(controller))
    }
}

/**
 * Holds the swatch choices as hex strings. Each is parsed with android.graphics.Color.parseColor
 * when drawn and stored unchanged in banner when tapped.
 */
private val BannerColors = listOf("#5865F2", "#23A559", "#F23F43", "#F0B232", "#EB459E")

@Composable
private fun AppearancePage(controller: DiscordController, state: DiscordUiState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // pendingAvatar starts as null and is handed to pickAvatar. Once it is non-null it replaces
    // the account avatar in the preview and shows the "picked" note.
    val pendingAvatar = remember { mutableStateOf<String?>(null) }
    // The seed is the server's banner color, then the prefs value, then an empty string; an empty
    // value matches no swatch, so none is enlarged.
    val banner = remember { mutableStateOf(state.me?.bannerColor ?: controller.prefs.bannerColor.orEmpty()) }
    // bannerDirty records whether a swatch was tapped since the page opened, separately from
    // banner's value. It is passed to saveAppearanceSettings.
    val bannerDirty = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    // A cancelled picker yields a null uri and is ignored; otherwise pickAvatar runs in the page's
    // scope.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickAvatar(context, uri, pendingAvatar) }
    }
    // A newly picked avatar bounces once.
    val bounce = remember { Animatable(1f) }
    // The effect is keyed on pendingAvatar's value, so each new pick cancels any running bounce
    // and starts it again. A null value does nothing.
    LaunchedEffect(pendingAvatar.value) { if (pendingAvatar.value != null) bounce.animateBouncyAvatar() }
    HomeCard {
        SettingsCardHead("Аватар и баннер", "Как тебя видят другие", Color(4283953799L), S.avatarCardIcon)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(
                pendingAvatar.value ?: state.me?.resolvedAvatar(),
                state.me?.nick.orEmpty(),
                56.dp,
                userId = state.me?.id,
                modifier = Modifier.graphicsLayer {
                    // Scale is read inside graphicsLayer, so animation frames update the layer
                    // without recomposing the Avatar.
                    scaleX = bounce.value
                    scaleY = bounce.value
                },
            )
            Column(Modifier.padding(start = 12.dp)) {
                HomePill("Сменить аватар") { picker.launch("image/*") }
                if (pendingAvatar.value != null) Text("Новый аватар выбран", color = DiscordColors.TextDark, fontSize = 12.sp)
            }
        }
        Text("Цвет баннера", Modifier.padding(top = 12.dp, bottom = 6.dp), color = DiscordColors.TextMuted, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BannerColors.forEach { hex ->
                Box(
                    Modifier.size(if (banner.value.equals(hex, true)) 34.dp else 28.dp).clip(CircleShape)
                        .background(Color(android.graphics.Color.parseColor(hex)))
                        .clickable {
                            banner.value = hex
                            bannerDirty.value = true
                        },
                ) { Text(hex, color = Color.Transparent, fontSize = 1.sp) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.End) {
            HomePill(if (saving.value) "Сохраняем…" else "Сохранить оформление") {
                if (!saving.value) {
                    saving.value = true
                    // state.me is captured at the moment of the tap and passed along with all of
                    // the page's states.
                    scope.launch { saveAppearanceSettings(controller, state.me, context, pendingAvatar, banner, bannerDirty, saving) }
                }
            }
        }
    }
}

@Composable
private fun InterfacePage(controller: DiscordController, state: DiscordUiState) {
    HomeCard {
        SettingsCardHead("Вид мессенджера", "Discord или Telegram", Color(4278233340L), S.lookCardIcon)
        // The two switches act as a single choice. Each is checked when state.preferredInterface
        // equals its id, and only turning one on is handled, so switching off the checked one
        // changes nothing and one always stays selected.
        listOf("discord" to "Discord", "telegram" to "Telegram").forEach { (id, label) ->
            SettingsSwitch(label, state.preferredInterface == id) { on ->
                if (on) {
                    // Both prefs and the state flow are written. state.preferredInterface drives
                    // the checked marks, so without the state update the switches would not move.
                    controller.prefs.preferredInterface = id
                    controller._state.update { it.copy(preferredInterface = id) }
                }
            }
        }
    }
}

@Composable
private fun AnimationsPage(controller: DiscordController) {
    val prefs = controller.prefs
    // Local copies mirror the prefs so the switches redraw. Every change writes its pref at once;
    // there is no save button.
    var effects by remember { mutableStateOf(prefs.interfaceEffectsEnabled) }
    var splash by remember { mutableStateOf(prefs.whatsNewSplashEnabled) }
    HomeCard {
        SettingsCardHead("Эффекты", "Анимации интерфейса", Color(4283983346L), S.effectsCardIcon)
        SettingsSwitch("Эффекты интерфейса", effects) {
            effects = it
            prefs.interfaceEffectsEnabled = it
        }
        SettingsSwitch("Заставка «Что нового»", splash) {
            splash = it
            prefs.whatsNewSplashEnabled = it
        }
    }
}

/**
 * Android's own notification switch for the app, read again whenever the user comes back from it;
 * [detach] takes the reader off the lifecycle when the page goes. Both looks' pages show it.
 */
@Composable
internal fun rememberSystemNotificationsAllowed(
    detach: (LifecycleOwner, LifecycleEventObserver) -> DisposableEffectResult,
): State<Boolean> {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Seeded by a direct read, so the first frame is correct before any resume event arrives.
    val allowed = remember { mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled()) }
    // Keyed on lifecycleOwner, so a new owner gets a fresh observer and the old effect is
    // disposed.
    DisposableEffect(lifecycleOwner) {
        // Only ON_RESUME triggers a re-read. This covers coming back from the system settings
        // screen that the notifications page opens.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) allowed.value = NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is added first, and whatever detach returns becomes this effect's dispose
        // result. It runs when the caller leaves composition or the owner changes.
        detach(lifecycleOwner, observer)
    }
    // It is returned as State, so a reader that uses it by delegation recomposes when a resume
    // read changes the value.
    return allowed
}

/** The delivery status's action as a button (its label and what it runs), none for [PushStatusAction.None]. */
internal fun pushStatusButton(action: PushStatusAction, context: Context): Pair<String, () -> Unit>? = when (action) {
    // None yields null, so a caller using ?.let draws no button.
    PushStatusAction.None -> null
    // Each action captures context in a lambda; nothing runs until the button is clicked.
    PushStatusAction.Retry -> "Повторить проверку" to { FcmRegistrar.refreshToken(context) }
    PushStatusAction.Notifications -> "Открыть настройки" to { AuraNotify.openSystemSettings(context) }
    PushStatusAction.Battery -> "Снять ограничения" to { AuraNotify.openBatterySettings(context) }
}

@Composable
private fun NotificationsPage(controller: DiscordController, state: DiscordUiState) {
    val prefs = controller.prefs
    // These switches mirror prefs and write them on every change, like the animation page's.
    var enabled by remember { mutableStateOf(prefs.notifyEnabled) }
    var sound by remember { mutableStateOf(prefs.notifySound) }
    var vibrate by remember { mutableStateOf(prefs.notifyVibrate) }
    var preview by remember { mutableStateOf(prefs.notifyPreview) }
    // The NotificationsObserverDisposable reference is the detach step handed to the lifecycle
    // reader.
    val systemAllowed by rememberSystemNotificationsAllowed(::NotificationsObserverDisposable)
    val context = LocalContext.current
    // collectAsState makes changes from FcmRegistrar recompose this page, which recomputes the
    // delivery status below.
    val registration by FcmRegistrar.state.collectAsState()
    HomeCard {
        SettingsCardHead("Уведомления", "Что и как сообщать", Color(4294616602L), S.notificationsCardIcon)
        // The whole row opens the system notification settings. On return, the resume read updates
        // systemAllowed and the texts derived from it.
        Row(
            Modifier.fillMaxWidth().clickable { AuraNotify.openSystemSettings(context) }.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(AuraNotify.systemNotificationRowTitle(), color = DiscordColors.TextBright, fontSize = 15.sp)
                Text(
                    AuraNotify.systemNotificationRowDetail(systemAllowed),
                    color = if (systemAllowed) DiscordColors.TextDark else DiscordColors.Danger,
                    fontSize = 13.sp,
                )
            }
            Text(AuraNotify.systemNotificationRowValue(systemAllowed), color = DiscordColors.TextMuted, fontSize = 14.sp)
        }
        SettingsSwitch("Уведомления", enabled) { enabled = it; prefs.notifyEnabled = it }
        SettingsSwitch("Звук", sound) { sound = it; prefs.notifySound = it }
        SettingsSwitch("Вибрация", vibrate) { vibrate = it; prefs.notifyVibrate = it }
        SettingsSwitch("Текст в уведомлении", preview) { preview = it; prefs.notifyPreview = it }
        // Read again on each recomposition: the switch above is one of its reasons.
        val push = AuraNotify.deliveryStatus(context, registration)
        Text(
            push.title,
            Modifier.padding(top = 8.dp),
            color = when {
                push.ready && !push.limited -> DiscordColors.Online
                push.limited -> DiscordColors.Idle
                else -> DiscordColors.Danger
            },
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(push.detail, color = DiscordColors.TextDark, fontSize = 13.sp)
        pushStatusButton(push.action, context)?.let { (label, open) -> Row(Modifier.padding(top = 6.dp)) { HomePill(label, onClick = open) } }
    }
    // Only chats with a non-blank channel id that are not official get a switch; the !! below
    // relies on this filter.
    val chats = state.dms.filter { !it.channelId.isNullOrBlank() && !it.isOfficial }
    // The muted list is filled once from prefs for the chats present when the page first composes.
    // After that the switch handler keeps it in step instead of rereading prefs.
    val muted = remember { mutableStateListOf<String>().apply { addAll(chats.mapNotNull { d -> d.channelId?.takeIf(prefs::isChatNotifyMuted) }) } }
    HomeCard {
        SettingsCardHead("Чаты", "Уведомления по чатам", Color(4294616602L), S.chatsCardIcon)
        chats.forEach { dm ->
            val id = dm.channelId!!
            // The switch is on while the id is not muted. A toggle first tells the controller,
            // then updates the local list so the switch redraws.
            SettingsSwitch(discordChatTitle(dm, state), id !in muted) { on ->
                controller.setChatNotificationsEnabled(listOf(id), on)
                if (on) muted.remove(id) else muted.add(id)
            }
        }
    }
}

@Composable
private fun VoicePage(controller: DiscordController) {
    val prefs = controller.prefs
    // The volumes live in local state while dragging. With valueRange 0..2, 1.0 reads as 100%, and
    // toInt truncates, so 1.357 shows as 135%.
    var mic by remember { mutableStateOf(prefs.voiceMicVolume) }
    var out by remember { mutableStateOf(prefs.voiceOutVolume) }
    HomeCard {
        SettingsCardHead("Громкость", "Микрофон и собеседники", Color(4280526169L), S.volumeCardIcon)
        Text("Микрофон: ${(mic * 100).toInt()}%", color = DiscordColors.TextBright, fontSize = 14.sp)
        // Only on release is the value stored and the call audio told to refresh, so a drag does
        // not write prefs at every step.
        Slider(mic, { mic = it }, valueRange = 0f..2f, onValueChangeFinished = {
            prefs.voiceMicVolume = mic
            controller.voiceCalls.refreshAudioPreferences()
        })
        Text("Собеседники: ${(out * 100).toInt()}%", color = DiscordColors.TextBright, fontSize = 14.sp)
        Slider(out, { out = it }, valueRange = 0f..2f, onValueChangeFinished = {
            prefs.voiceOutVolume = out
            controller.voiceCalls.refreshAudioPreferences()
        })
    }
    // The phone audio card body is the shared S.phoneAudioCard lambda.
    HomeCard { S.phoneAudioCard() }
}

@Composable
private fun StoragePage(controller: DiscordController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // breakdown stays null until measuring finishes.
    val breakdown = remember { mutableStateOf<AuraCacheCleaner.Breakdown?>(null) }
    val clearing = remember { mutableStateOf(false) }
    // Storage is measured once per page visit on Dispatchers.IO; until then the card shows
    // "Считаем…".
    LaunchedEffect(Unit) { breakdown.value = withContext(Dispatchers.IO) { measureStorage(context, controller.prefs) } }
    HomeCard {
        SettingsCardHead("Хранилище", "Кэш на этом устройстве", Color(4283983346L), S.storageCardIcon)
        val b = breakdown.value
        if (b == null) {
            Text("Считаем…", color = DiscordColors.TextDark, fontSize = 13.sp)
        } else {
            Text("Всего: " + AuraCacheCleaner.formatSize(b.totalBytes), color = DiscordColors.Text, fontSize = 15.sp)
            // The five slices come in a fixed order with fixed colors, and each formats its byte
            // count the same way as the total.
            listOf(
                DiscordStorageSlice("Медиа", b.mediaBytes, DiscordColors.Accent),
                DiscordStorageSlice("Аватары", b.avatarBytes, DiscordColors.Online),
                DiscordStorageSlice("Голосовые", b.voiceBytes, DiscordColors.Idle),
                DiscordStorageSlice("Сообщения", b.messagesBytes, DiscordColors.Danger),
                DiscordStorageSlice("Другое", b.otherBytes, DiscordColors.Offline),
            ).forEach { s ->
                Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(10.dp).clip(CircleShape).background(s.color))
                    Text("${s.label}: ${AuraCacheCleaner.formatSize(s.bytes)}", Modifier.padding(start = 8.dp), color = DiscordColors.TextBright, fontSize = 14.sp)
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.End) {
            HomePill(if (clearing.value) "Очищаем…" else "Очистить кэш", DiscordColors.Danger) {
                // Taps are ignored while clearing is true. clearing, prefs and breakdown are
                // handed to clearStorageCache.
                if (!clearing.value) scope.launch { clearStorageCache(controller, context, clearing, controller.prefs, breakdown) }
            }
        }
    }
}

@Composable
private fun WhatsNewPage(controller: DiscordController) {
    // Runs once each time the page enters composition: it refreshes the catalog first, then marks
    // the notice seen in prefs.
    LaunchedEffect(Unit) {
        WhatsNewCatalog.refresh()
        WhatsNewCatalog.markNoticeSeen(controller.prefs)
    }
    val latest = WhatsNewCatalog.latest
    HomeCard {
        SettingsCardHead(latest.title, latest.versionLabel, Color(4278233340L), S.whatsNewCardIcon)
        Text(latest.subtitle, color = DiscordColors.TextMuted, fontSize = 13.sp)
        latest.highlights.forEach { Text("• $it", Modifier.padding(top = 6.dp), color = DiscordColors.TextBright, fontSize = 14.sp) }
        WhatsNewRoadBoard(latest, DiscordColors.TextBright, DiscordColors.TextMuted, DiscordColors.Accent)
    }
}

/**
 * Pairs of stored id and shown label. "ui" is the id the idea page checks before showing the look
 * tabs.
 */
internal val IdeaCategories = listOf("ui" to "Интерфейс", "feature" to "Функция", "bug" to "Ошибка")

/** The idea form of both looks' idea pages, from its saved draft ([iface] when the draft names none). */
@Composable
internal fun rememberIdeaForm(iface: String): IdeaFormSession {
    val context = LocalContext.current
    // The draft is loaded synchronously on first composition, and remember has no keys, so it is
    // not reread afterwards. The session keeps the application context rather than the activity.
    val form = remember {
        val draft = IdeaFormDraftStore.load(context)
        IdeaFormSession(
            mutableStateOf(draft.category),
            mutableStateOf(draft.iface ?: iface),
            mutableStateOf(draft.title),
            mutableStateOf(draft.body),
            mutableStateListOf<String>().apply { addAll(draft.photos) },
            mutableStateOf(false),
            context.applicationContext,
        )
    }
    // The draft outlives the page, so a half-written idea comes back.
    LaunchedEffect(form.category, form.iface, form.title, form.body, form.photos.size) {
        // The save runs on first composition, which writes the freshly loaded draft back, and
        // again whenever a key changes. Photos are tracked by count, so adding or removing one
        // triggers a save.
        IdeaFormDraftStore.save(context, form.snapshot())
    }
    return form
}

/**
 * The trimmed title and body when the idea can go out: nothing is being sent and both are filled
 * (else [error] says so). Marks it as sending.
 */
internal fun ideaToSend(form: IdeaFormSession, sending: MutableState<Boolean>, error: MutableState<String?>): Pair<String, String>? {
    // Only the returned copies are trimmed; the form keeps the text as typed.
    val t = form.title.trim()
    val b = form.body.trim()
    // A send already in flight returns null without touching error.
    if (sending.value) return null
    // Whitespace counts as empty: a title of "  " trims to "" and sets the error.
    if (t.isEmpty() || b.isEmpty()) {
        error.value = "Заполни заголовок и описание"
        return null
    }
    // sending is marked before the caller launches anything, so a second tap returns null at the
    // check above.
    sending.value = true
    error.value = null
    return t to b
}

@Composable
private fun IdeaPage(controller: DiscordController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // "discord" is the look used when the saved draft names none.
    val form = rememberIdeaForm("discord")
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // 0L means no deadline, because any current time is greater. The value is passed to
    // submitIdeaAndReport.
    val cooldownUntilMs = remember { mutableLongStateOf(0L) }
    // An empty selection is ignored; otherwise pickIdeaPhotos gets the photo list, error and uris.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) scope.launch { pickIdeaPhotos(form.photos, error, uris, context) }
    }
    HomeCard {
        SettingsCardHead("Идея", "Что сделать лучше", Color(4283983346L), S.ideaCardIcon)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            IdeaCategories.forEach { (id, label) -> HomeTab(label, form.category == id) { form.category = id } }
        }
        // The look tabs appear only for the "ui" category; other categories leave form.iface as it
        // was.
        if (form.category == "ui") {
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                HomeTab("Discord", form.iface == "discord") { form.iface = "discord" }
                HomeTab("Telegram", form.iface == "telegram") { form.iface = "telegram" }
            }
        }
        HomeField(form.title, { form.title = it }, "Заголовок", Modifier.padding(top = 8.dp))
        HomeField(form.body, { form.body = it }, "Описание", Modifier.padding(top = 8.dp), singleLine = false)
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            form.photos.forEach { IdeaPhotoThumb(it) }
            HomePill("Прикрепить фото", DiscordColors.HeaderBtn) { picker.launch("image/*") }
        }
        if (form.photos.isNotEmpty()) Text("Фото: ${form.photos.size}", color = DiscordColors.TextDark, fontSize = 12.sp)
        // now is taken at composition, so the hint shows the remaining time as of the last
        // recomposition. For example, a deadline 90000 ms away passes 90000 to ideaCooldownHint.
        val now = System.currentTimeMillis()
        error.value?.let { Text(it, Modifier.padding(top = 6.dp), color = DiscordColors.Danger, fontSize = 13.sp) }
        if (cooldownUntilMs.longValue > now) {
            Text(ideaCooldownHint(cooldownUntilMs.longValue - now), Modifier.padding(top = 6.dp), color = DiscordColors.TextDark, fontSize = 13.sp)
        }
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.End) {
            HomePill(if (sending.value) "Отправляем…" else "Отправить идею") {
                // A null from ideaToSend ends the click without launching anything; otherwise
                // sending is already true.
                val (t, b) = ideaToSend(form, sending, error) ?: return@HomePill
                scope.launch { submitIdeaAndReport(controller, t, b, form, context, form, form, sending, cooldownUntilMs, error, form.photos) }
            }
        }
    }
}

@Composable
private fun IdeaPhotoThumb(dataUrl: String) {
    // Keyed on dataUrl: a new url restarts decoding, and preview is null until it finishes,
    // leaving the 44.dp box empty.
    val preview by produceState<androidx.compose.ui.graphics.ImageBitmap?>(null, dataUrl) {
        // Decoding runs on Dispatchers.Default, off the main thread, with 96 passed to
        // loadIdeaPhotoPreview.
        value = withContext(Dispatchers.Default) { loadIdeaPhotoPreview(dataUrl, 96) }
    }
    Box(Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).background(DiscordColors.Input)) {
        preview?.let { Image(it, "Фото идеи", Modifier.fillMaxSize()) }
    }
}
