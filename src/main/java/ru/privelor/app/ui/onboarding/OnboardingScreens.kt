/*
 * Draws the onboarding steps: the invite gate, email sign-in with a code, the nick, an optional
 * avatar and the choice between a Discord-like and a Telegram-like look, plus the small phone
 * drawings used for that choice. Each screen takes its values and callbacks from the caller and
 * keeps only small local state: whether another invite link is being entered, whether reading a
 * photo failed, and which look was tapped. The screens share private building blocks for the page,
 * title, button, field and message, drawn in the Onb colours. The invite gate maps a status string
 * to text and passes everything, in a fixed order, through InviteGateScreenContent into
 * inviteGateBody with the current composer.
 */
package ru.privelor.app.ui.onboarding

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.privelor.app.R
import ru.privelor.app.data.AuraApi
import ru.privelor.app.ui.discord.DiscordColors
import ru.privelor.app.ui.discord.uriToJpegDataUrl
import ru.privelor.app.ui.telegram.TelegramColors

private val OnbBg = Color(0xFF010207)
private val OnbAccent = Color(0xFF8B6CFF)
private val OnbMuted = Color(0xFF9A98A6)
private val OnbError = Color(0xFFFF8A80)
private val OnbOk = Color(0xFF23A559)
/**
 * A token is 32 to 64 characters made of letters, digits, underscore and dash; anything shorter,
 * longer or containing other signs is rejected.
 */
private val InviteTokenRegex = Regex("^[A-Za-z0-9_-]{32,64}$")

/**
 * The token of an account invite typed or pasted into the gate: an aura://invite/<token> link, the
 * web link (/invite/<token> or ?invite=), or the bare token; null unless it is 32 to 64 letters,
 * digits, '_' or '-', the rule MainActivity applies to links that open the app.
 */
fun extractAccountInviteToken(input: String): String? {
    val raw = input.trim()
    val uri = Uri.parse(raw)
    val token = when {
        // A bare token has no scheme, so the whole trimmed input becomes the candidate and the
        // query fallback below is never reached.
        uri.scheme == null -> raw
        uri.scheme.equals("aura", ignoreCase = true) && uri.host.equals("invite", ignoreCase = true) ->
            uri.pathSegments.firstOrNull()
        // When a branch gives null, the invite query parameter is tried, but only on hierarchical
        // URIs, because Uri.getQueryParameter throws for opaque ones such as mailto:x.
        uri.host.equals("invite-host.example", ignoreCase = true) &&
            uri.pathSegments.firstOrNull().equals("invite", ignoreCase = true) -> uri.pathSegments.getOrNull(1)
        else -> null
    } ?: uri.takeIf { it.isHierarchical }?.getQueryParameter("invite")
    // The candidate is trimmed again and must match InviteTokenRegex in full; a 31-character
    // token, or one containing a dot, gives null.
    return token?.trim()?.takeIf { it.matches(InviteTokenRegex) }
}

@Composable
private fun OnboardingPage(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Scrolls vertically inside the system bars with 14 dp between items; the content runs in
    // ColumnScope, so callers can use Column modifiers.
    Column(
        modifier
            .background(OnbBg)
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = content,
    )
}

@Composable
private fun OnboardingTitle(title: String, subtitle: String? = null) {
    Text(title, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
    // A null subtitle draws nothing.
    if (subtitle != null) Text(subtitle, color = OnbMuted, fontSize = 15.sp, lineHeight = 21.sp)
}

@Composable
private fun OnboardingButton(label: String, enabled: Boolean = true, primary: Boolean = true, onClick: () -> Unit) {
    // A disabled primary button is shown at 40% accent opacity. A secondary button looks the same
    // whether or not it is enabled, and clickable(enabled) alone blocks its tap.
    Box(
        Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (primary) OnbAccent.copy(alpha = if (enabled) 1f else 0.4f) else Color.White.copy(alpha = 0.08f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun OnboardingField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String = "",
    verdict: CodeFieldVerdict = CodeFieldVerdict.Idle,
    enabled: Boolean = true,
) {
    // The border colour follows the verdict: red for Error, green for Ok, and the accent for Idle.
    val edge = when (verdict) {
        CodeFieldVerdict.Error -> OnbError
        CodeFieldVerdict.Ok -> OnbOk
        CodeFieldVerdict.Idle -> OnbAccent
    }
    // When unfocused, only an Idle field falls back to the muted border, so an Error or Ok verdict
    // stays visible after focus leaves.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        isError = verdict == CodeFieldVerdict.Error,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedBorderColor = edge,
            unfocusedBorderColor = if (verdict == CodeFieldVerdict.Idle) OnbMuted else edge,
            focusedLabelColor = edge,
            unfocusedLabelColor = OnbMuted,
        ),
    )
}

@Composable
private fun OnboardingMessage(text: String?, color: Color = OnbError) {
    // Null, empty or blank text draws nothing, so callers can pass an error straight through.
    if (!text.isNullOrBlank()) Text(text, color = color, fontSize = 14.sp)
}

/** The invite gate: Aura lets new people in by a friend's link, which the server checks. */
@Composable
fun InviteGateScreen(
    inviteStatus: String,
    inviterNick: String?,
    expiresAt: Long,
    inviteInput: String,
    onInviteInputChange: (String) -> Unit,
    onSubmitInput: () -> Unit,
    onContinue: () -> Unit,
    onHaveAccount: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Set by the Другая ссылка tap, so a valid invite can still be replaced by another link; it
    // lives only as long as this composition.
    val otherLink = remember { mutableStateOf(false) }
    // Turns the status into the line shown when the invite is not valid. The statuses used,
    // revoked and expired reuse AuraApi.authErrorText with an invite_ prefix, so expired asks for
    // invite_expired. Any unknown status, valid included, falls to the invalid-link text, which
    // the valid branch never shows.
    val message = when (inviteStatus) {
        "checking" -> "Проверяем приглашение…"
        "missing" -> "В Aura входят по приглашению. Вставь ссылку, которую прислал друг."
        "error" -> "Не удалось проверить ссылку: нет соединения"
        "used", "revoked", "expired" -> AuraApi.authErrorText("invite_$inviteStatus")
        else -> "Ссылка-приглашение недействительна"
    }
    Box(modifier) {
        // Arguments go in inviteGateBody's order. checking is true only for the checking status,
        // and the input callback casts the typed value back to String before handing it on. The
        // content is invoked with the current composer and change flags of 0.
        InviteGateScreenContent(
            inviteStatus,
            expiresAt,
            onContinue,
            inviteStatus == "checking",
            inviteInput,
            message,
            onSubmitInput,
            onHaveAccount,
            otherLink,
            inviterNick,
            { onInviteInputChange(it as String) },
            onRetry,
        ).invoke(currentComposer, 0)
    }
}

/** The gate's body, run by [InviteGateScreenContent] with the composer it is handed. */
internal fun inviteGateBody(
    status: String,
    expiresAt: Long,
    onContinue: () -> Unit,
    checking: Boolean,
    input: String,
    message: String,
    onSubmitInput: () -> Unit,
    onHaveAccount: () -> Unit,
    otherLink: MutableState<*>,
    inviterNick: String?,
    onInput: (Any) -> Unit,
    onRetry: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    // The screen is built as a composable lambda so that it can be run with the composer handed
    // in.
    val body: @Composable () -> Unit = {
        OnboardingPage(Modifier.fillMaxSize()) {
            OnboardingTitle("Приглашение")
            if (status == "valid") {
                // A missing inviter nick falls back to Друг.
                Text("${inviterNick ?: "Друг"} приглашает тебя в Aura", color = Color.White, fontSize = 16.sp, lineHeight = 22.sp)
            } else {
                Text(message, color = OnbMuted, fontSize = 16.sp, lineHeight = 22.sp)
            }
            // An expiry of 0 or below means none is known, and the line is left out.
            if (status == "valid" && expiresAt > 0L) {
                // expiresAt is read as epoch milliseconds and shown with Russian month names in
                // the device time zone.
                val until = SimpleDateFormat("d MMMM, HH:mm", Locale("ru")).format(Date(expiresAt))
                Text("Ссылка действует до $until", color = OnbMuted, fontSize = 14.sp)
            }
            if (status == "valid") {
                OnboardingButton("Продолжить", onClick = onContinue)
            }
            // Retry is offered only when the check failed for lack of a connection.
            if (status == "error") {
                OnboardingButton("Повторить", onClick = onRetry)
            }
            // The input shows for every status except valid, and for valid once the other-link tap
            // has set otherLink.
            if (status != "valid" || otherLink.value == true) {
                // The field is locked while checking; the Проверить button needs both a finished
                // check and non-blank input.
                OnboardingField(input, { onInput(it) }, "Ссылка или код приглашения", "aura://invite/…", enabled = !checking)
                OnboardingButton("Проверить", enabled = !checking && input.isNotBlank(), onClick = onSubmitInput)
            } else {
                Text(
                    "Другая ссылка",
                    color = OnbAccent,
                    fontSize = 14.sp,
                    modifier = Modifier.clickable {
                        // otherLink is typed as MutableState<*>, so writing true needs this cast.
                        @Suppress("UNCHECKED_CAST")
                        (otherLink as MutableState<Boolean>).value = true
                    },
                )
            }
            Spacer(Modifier.height(8.dp))
            // The existing-account exit is shown in every state, including while checking.
            OnboardingButton("У меня уже есть аккаунт", primary = false, onClick = onHaveAccount)
        }
    }
    // Runs body with the composer and change flags given to this function, instead of calling it
    // as a composable.
    @Suppress("UNCHECKED_CAST")
    (body as (Composer, Int) -> Unit)(composer, changed)
}

/** Email sign-in: the address first, then the six-digit code the server sent. */
@Composable
internal fun LoginScreen(
    email: String,
    onEmailChange: (String) -> Unit,
    code: String,
    onCodeChange: (String) -> Unit,
    awaitingCode: Boolean,
    busy: Boolean,
    codeVerdict: CodeFieldVerdict,
    error: String?,
    onRequestCode: () -> Unit,
    onResendCode: () -> Unit,
    onChangeEmail: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The screen has two phases chosen by awaitingCode: first the address and the get-code button,
    // then the code field with resend and change-address buttons.
    OnboardingPage(modifier) {
        OnboardingTitle("Вход в Aura", stringResource(R.string.login_tagline))
        // The address is locked once a code is awaited or a request is running, so it cannot
        // change while a code for it is expected.
        OnboardingField(
            email,
            onEmailChange,
            stringResource(R.string.login_email_label),
            stringResource(R.string.login_email_placeholder),
            enabled = !awaitingCode && !busy,
        )
        if (!awaitingCode) {
            OnboardingMessage(error)
            OnboardingButton(stringResource(R.string.login_get_code), enabled = !busy && email.isNotBlank(), onClick = onRequestCode)
            OnboardingButton("Назад", primary = false, onClick = onBack)
        } else {
            Text("Мы отправили код на $email", color = OnbMuted, fontSize = 14.sp)
            OnboardingField(code, onCodeChange, "Код из письма", "000000", codeVerdict, enabled = !busy)
            // An Ok verdict replaces any error with a green confirmation; otherwise the error
            // shows in red, and nothing shows when the error is blank.
            OnboardingMessage(if (codeVerdict == CodeFieldVerdict.Ok) "Почта подтверждена" else error, if (codeVerdict == CodeFieldVerdict.Ok) OnbOk else OnbError)
            OnboardingButton("Отправить код снова", enabled = !busy, primary = false, onClick = onResendCode)
            // Unlike resend, changing the address is not blocked while busy.
            OnboardingButton("Изменить почту", primary = false, onClick = onChangeEmail)
        }
    }
}

@Composable
fun AuthNickScreen(
    nick: String,
    onNickChange: (String) -> Unit,
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    busy: Boolean = false,
) {
    OnboardingPage(modifier) {
        // The 2 to 24 rule is only stated here; the screen checks nothing itself and shows the
        // error it is given.
        OnboardingTitle("Как тебя зовут?", "Ник видят друзья. От 2 до 24 символов.")
        OnboardingField(nick, onNickChange, "Ник", enabled = !busy)
        OnboardingMessage(error)
        OnboardingButton("Дальше", enabled = !busy, onClick = onContinue)
    }
}

/** An optional photo; the picked image is handed on as a JPEG data URL. */
@Composable
fun AuthAvatarScreen(
    onSkip: () -> Unit,
    onPicked: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val failed = remember { mutableStateOf(false) }
    // GetContent opens the system picker; a cancelled pick gives a null uri and changes nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // Reading and JPEG encoding run on the IO dispatcher. The result is handled back in
            // the remembered scope: a null result shows the error line, and a data URL goes to
            // onPicked.
            val dataUrl = withContext(Dispatchers.IO) { uriToJpegDataUrl(context, uri) }
            if (dataUrl == null) failed.value = true else onPicked(dataUrl)
        }
    }
    OnboardingPage(modifier) {
        OnboardingTitle("Фото профиля", "Его можно поставить и позже, в настройках.")
        OnboardingMessage(if (failed.value) "Не удалось прочитать файл" else null)
        OnboardingButton("Выбрать фото", onClick = { picker.launch("image/*") })
        OnboardingButton("Пропустить", primary = false, onClick = onSkip)
    }
}

/** The choice of look; the account is created with it. */
@Composable
fun InterfacePickerScreen(
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
    error: String? = null,
) {
    // Remembers which look was tapped, so the other one can be shown locked while busy.
    val picked = remember { mutableStateOf<String?>(null) }
    OnboardingPage(modifier) {
        OnboardingTitle("Выбери вид", "Его можно сменить в настройках.")
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            listOf("discord" to "Как в Discord", "telegram" to "Как в Telegram").forEach { (iface, label) ->
                // While the account is being created the other look shows locked.
                val preview = when {
                    // While busy, the look that was not picked is drawn locked: violet for discord
                    // and blue for telegram. If busy comes before any tap, both are locked.
                    // Otherwise each look shows its own phone.
                    busy && picked.value != iface && iface == "discord" -> OnboardingPhonePreviews.lockedPhonePreviewViolet
                    busy && picked.value != iface -> OnboardingPhonePreviews.lockedPhonePreviewBlue
                    iface == "discord" -> OnboardingPhonePreviews.discordPhonePreview
                    else -> OnboardingPhonePreviews.telegramPhonePreview
                }
                Column(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(18.dp))
                        .clickable(enabled = !busy) {
                            // Taps are ignored while busy; the picked key, discord or telegram, is
                            // stored before onPick so that the lock shows at once.
                            picked.value = iface
                            onPick(iface)
                        }
                        .padding(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    preview()
                    Spacer(Modifier.height(10.dp))
                    Text(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
        if (busy) Text("Создаём аккаунт…", color = OnbMuted, fontSize = 14.sp)
        OnboardingMessage(error)
    }
}

@Composable
private fun PhoneFrame(screen: Color, content: @Composable ColumnScope.() -> Unit) {
    // A fixed 120 by 210 dp phone outline with a rounded border; its content stacks with 7 dp
    // gaps.
    Column(
        Modifier
            .width(120.dp)
            .height(210.dp)
            .clip(RoundedCornerShape(18.dp))
            .border(3.dp, Color(0xFF2A2A30), RoundedCornerShape(18.dp))
            .background(screen)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        content = content,
    )
}

@Composable
private fun PreviewLine(color: Color, widthFraction: Float, height: Int = 10) {
    // A rounded bar standing for a line of text: widthFraction of the available width, with the
    // height given in dp.
    Box(
        Modifier
            .fillMaxWidth(widthFraction)
            .height(height.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(color),
    )
}

/** A phone drawn in the Discord-like look: a dark chat with a blurple accent. */
@Composable
internal fun DiscordPhonePreview() {
    PhoneFrame(DiscordColors.Main) {
        PreviewLine(DiscordColors.Accent, 0.5f, 14)
        // Four lines of shrinking width, 0.9, 0.78, 0.66 and 0.54, alternating between the muted
        // and the dark text colour.
        repeat(4) { i -> PreviewLine(if (i % 2 == 0) DiscordColors.TextMuted else DiscordColors.TextDark, 0.9f - i * 0.12f) }
        // The spacer pushes the input bar to the bottom of the frame.
        Spacer(Modifier.weight(1f))
        PreviewLine(DiscordColors.Input, 1f, 18)
    }
}

/** A phone drawn in the Telegram-like look: bubbles on a dark wall. */
@Composable
internal fun TelegramPhonePreview() {
    PhoneFrame(TelegramColors.ChatBg) {
        PreviewLine(TelegramColors.Surface, 1f, 14)
        PreviewLine(TelegramColors.Bubble, 0.7f, 16)
        // The own message bubble is aligned to the right, while the others stay on the left.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) { PreviewLine(TelegramColors.BubbleMe, 0.6f, 16) }
        PreviewLine(TelegramColors.Bubble, 0.5f, 16)
        Spacer(Modifier.weight(1f))
        PreviewLine(TelegramColors.Pill, 1f, 18)
    }
}

/** A look that can't be picked right now: a lock in [tint]. */
@Composable
internal fun LockedPhonePreview(tint: Color) {
    PhoneFrame(Color(0xFF0E0E12)) {
        // The spacers above and below centre the lock vertically.
        Spacer(Modifier.weight(1f))
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // The shackle is a box with only its top corners rounded, drawn as a 4 dp border above
            // the filled body.
            Box(Modifier.size(22.dp, 16.dp).border(4.dp, tint, RoundedCornerShape(topStart = 11.dp, topEnd = 11.dp)))
            Box(Modifier.size(34.dp, 26.dp).clip(RoundedCornerShape(6.dp)).background(tint))
        }
        Spacer(Modifier.weight(1f))
    }
}
