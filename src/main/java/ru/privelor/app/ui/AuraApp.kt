/*
 * Hosts the app's root Compose screen. It picks a starting route from the stored session and any
 * invite token, then takes a new user through invite check, email code, nick, avatar and interface
 * choice before showing the chat in the chosen skin. Route and onboarding values live in Compose
 * state, and several are passed as MutableState holders to helper functions so they can read and
 * change the screen from coroutines. Alongside this it polls for app updates, asks for the
 * install-unknown-apps permission when needed, and downloads and installs the package through
 * startUpdateDownload. Chat-time work such as shares, channel opening, the what's-new sheet and
 * calls is layered over the messenger UI.
 */
package ru.privelor.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.privelor.app.AuraApplication
import ru.privelor.app.data.AppUpdate
import ru.privelor.app.data.AppUpdateInfo
import ru.privelor.app.data.AuraApi
import ru.privelor.app.data.AuraLimits
import ru.privelor.app.data.AuraPrefs
import ru.privelor.app.data.ConnState
import ru.privelor.app.data.DiscordController
import ru.privelor.app.data.FcmRegistrar
import ru.privelor.app.ui.call.MobileCallHost
import ru.privelor.app.ui.call.MobileCallStyle
import ru.privelor.app.ui.chat.WhatsNewCatalog
import ru.privelor.app.ui.chat.WhatsNewSheet
import ru.privelor.app.ui.discord.DiscordApp
import ru.privelor.app.ui.intro.IntroScreen
import ru.privelor.app.ui.onboarding.AuthAvatarScreen
import ru.privelor.app.ui.onboarding.AuthNickScreen
import ru.privelor.app.ui.onboarding.CodeFieldVerdict
import ru.privelor.app.ui.onboarding.InterfacePickerScreen
import ru.privelor.app.ui.onboarding.InviteGateScreen
import ru.privelor.app.ui.onboarding.LoginScreen
import ru.privelor.app.ui.onboarding.extractAccountInviteToken
import ru.privelor.app.ui.telegram.TelegramApp
import ru.privelor.app.ui.update.AppUpdateHost
import java.util.Locale

private val EmailRegex = Regex("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}\$")

/** Top-level shell. Native Aura onboarding leads into the selected chat UI. */
@Composable
fun AuraApp(
    prefs: AuraPrefs,
    modifier: Modifier = Modifier,
    /** Channel to open, or null. */
    openChannelId: String? = null,
    /** Changes for every new open request so repeated requests for one channel still run. */
    openChannelRequestId: Long = 0L,
    /** Content shared into the app by another app. */
    shareUris: List<Uri> = emptyList(),
    shareText: String = "",
    shareRequestId: Long = 0L,
    sharePreviewId: Long = 0L,
    /** Account invite token handed to the app, or null. */
    accountInviteToken: String? = null,
) {
    // Self-update host
    val scope = rememberCoroutineScope()
    // Used both for the install permission checks and to build the package: URI for the settings
    // intent.
    val context = LocalContext.current
    // The update being offered, or null when there is none. Setting it shows AppUpdateHost and
    // triggers the permission effect, which is keyed on its versionCode.
    var updateOffer by remember { mutableStateOf<AppUpdateInfo?>(null) }
    // Set true only when the user asked to install before the permission was granted. The launcher
    // result starts the download only if this is still true and the permission is now granted.
    var pendingInstallAfterPermission by remember { mutableStateOf(false) }
    // Fed by the download callback inside startUpdateDownload and shown by AppUpdateHost.
    var downloadProgress by remember { mutableFloatStateOf(0f) }
    // Text shown by AppUpdateHost. Null hides it.
    var updateStatus by remember { mutableStateOf<String?>(null) }
    // True while startUpdateDownload is running. The permission effect returns early while it is
    // set.
    var updateDownloading by remember { mutableStateOf(false) }
    // Read once at first composition. It is refreshed when settings returns, in the delayed
    // effect, and on each install tap.
    var installPermissionGranted by remember {
        mutableStateOf(AppUpdate.canRequestInstallPermission(context))
    }
    // Opens the system settings screen. The callback ignores the returned ActivityResult and reads
    // the permission again instead.
    val installPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        installPermissionGranted = AppUpdate.canRequestInstallPermission(context)
        // Resumes straight into the download only when the user's install tap set the pending flag
        // and the permission is now there.
        if (pendingInstallAfterPermission && installPermissionGranted) {
            pendingInstallAfterPermission = false
            // If the offer was cleared while settings was open, nothing is downloaded.
            val info = updateOffer ?: return@rememberLauncherForActivityResult
            startUpdateDownload(
                scope = scope,
                context = context,
                prefs = prefs,
                info = info,
                setDownloading = { updateDownloading = it },
                setProgress = { downloadProgress = it },
                setStatus = { updateStatus = it },
                clearOffer = { updateOffer = null },
            )
        } else {
            // The flag is cleared on every return, so a later return from settings cannot start a
            // download by itself.
            pendingInstallAfterPermission = false
            if (!installPermissionGranted) {
                // Shown when the user came back without granting the permission.
                updateStatus = "Включи разрешение на установку для Aura"
            } else {
                updateStatus = null
            }
        }
    }
    // Keyed on versionCode, so the automatic prompt runs once per offered version and not on every
    // status or progress change.
    LaunchedEffect(updateOffer?.versionCode) {
        if (updateOffer == null || updateDownloading) return@LaunchedEffect
        // Waits 700 ms, then reads the permission again before deciding to open settings.
        delay(700)
        installPermissionGranted = AppUpdate.canRequestInstallPermission(context)
        if (!installPermissionGranted) {
            // This automatic prompt clears the pending flag. Coming back from it only refreshes
            // the permission and status; it never starts the download.
            pendingInstallAfterPermission = false
            // Any exception from launching the settings intent is swallowed, and the offer stays
            // on screen.
            runCatching {
                installPermissionLauncher.launch(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    ),
                )
            }
        }
    }
    // Drop a stored email while the account has not finished registration.
    LaunchedEffect(Unit) {
        // Runs once each time this composable enters composition. An email stored for an account
        // that never finished registration is dropped.
        if (!prefs.isRegistered) {
            prefs.email = null
        }
    }

    // Check for app updates shortly after launch, then every 30 min. `force`
    // versions always show; normal ones respect the snooze.
    LaunchedEffect(Unit) {
        // The first check runs 1.2 s after launch, and the loop then repeats while the composable
        // stays composed.
        delay(1200)
        while (true) {
            val info = withContext(Dispatchers.IO) { fetchLatestAppUpdate() }
            // Only version codes above 31 are offered. For example, 31 is ignored, and 32 is shown
            // if it is forced or not snoozed. A null fetch result leaves any current offer in
            // place.
            if (info != null &&
                info.versionCode > 31 && (info.force || !prefs.isAppUpdateSnoozed(info.versionCode))
            ) {
                // Each qualifying poll sets the offer again and clears the status line.
                updateOffer = info
                updateStatus = null
            }
            // 30 × 60,000 = 1,800,000 ms between checks.
            delay(30 * 60_000L)
        }
    }

    // Chosen once per composition. A stored session goes to Chat; otherwise a non-blank invite
    // argument goes to InviteGate; otherwise the route is Intro. It is kept as a holder so helpers
    // such as submitRegistration and handleInviteGate can switch routes.
    val activeRouteState = remember {
        mutableStateOf<AuraRoute>(
            when {
                prefs.hasSession -> AuraRoute.Chat
                !accountInviteToken.isNullOrBlank() -> AuraRoute.InviteGate
                else -> AuraRoute.Intro
            },
        )
    }
    var activeRoute by activeRouteState

    // Onboarding: invite gate → email → code → nick → avatar → interface.
    val activeInviteTokenState = rememberSaveable {
        // Takes the non-blank argument first, then the stored pending token, then "". Being
        // saveable, it survives configuration changes.
        mutableStateOf(accountInviteToken?.takeIf { it.isNotBlank() } ?: prefs.pendingAccountInviteToken ?: "")
    }
    var activeInviteToken by activeInviteTokenState
    var inviteInput by rememberSaveable { mutableStateOf("") }
    // Status strings set in this code are "missing", "checking", "valid", "error", "invalid" and
    // whatever status an Invalid result carries. The gate's edit handler also checks for
    // "expired", "used" and "revoked".
    val inviteStatusState = remember { mutableStateOf(if (activeInviteToken.isBlank()) "missing" else "checking") }
    var inviteStatus by inviteStatusState
    val inviteInfoState = remember { mutableStateOf<AuraApi.AccountInviteInfo?>(null) }
    var inviteInfo by inviteInfoState
    // A counter. Incrementing it reruns the validation effect without changing the argument.
    val inviteRetryState = remember { mutableStateOf(0) }
    var inviteRetry by inviteRetryState
    // Holds the last invite argument already applied, so an unchanged argument is not applied
    // again over a token the user typed into the gate.
    var appliedInviteArg by rememberSaveable { mutableStateOf<String?>(null) }
    val authEmailState = rememberSaveable { mutableStateOf("") }
    var authEmail by authEmailState
    val authCodeState = rememberSaveable { mutableStateOf("") }
    var authCode by authCodeState
    val authAwaitingCodeState = rememberSaveable { mutableStateOf(false) }
    var authAwaitingCode by authAwaitingCodeState
    val authNickState = rememberSaveable { mutableStateOf(prefs.nick ?: "") }
    var authNick by authNickState
    // Set from a New verify result and handed to submitRegistration and handleInviteGate through
    // its holder.
    val emailTokenState = remember { mutableStateOf<String?>(null) }
    var emailToken by emailTokenState
    // Guards requestCode, verifyCode and interface submission against overlapping requests.
    val authBusyState = remember { mutableStateOf(false) }
    var authBusy by authBusyState
    var authError by remember { mutableStateOf<String?>(null) }
    // Once this is Ok, both requestCode and verifyCode return at once until it is reset.
    var codeVerdict by remember { mutableStateOf(CodeFieldVerdict.Idle) }

    // Validate the invite token; reruns on every retry request.
    LaunchedEffect(accountInviteToken, inviteRetry) {
        // With a session there is nothing to validate, so the effect returns before touching any
        // invite state.
        if (prefs.hasSession) return@LaunchedEffect
        val token = accountInviteToken?.trim().orEmpty()
        // Trace: the first run with argument "abc" and appliedInviteArg null gives fresh "abc". A
        // retry with the same argument gives fresh "", so the token already held is revalidated.
        val freshToken = token.takeIf { it != appliedInviteArg }.orEmpty()
        appliedInviteArg = token
        // A new non-blank argument replaces the active token. Otherwise the token already held, for
        // example one typed into the gate, is revalidated.
        activeInviteToken = freshToken.ifBlank { activeInviteToken.trim() }
        // Persisted so the token survives a restart. A blank token is stored as null.
        prefs.pendingAccountInviteToken = activeInviteToken.ifBlank { null }
        inviteInfo = null
        if (activeInviteToken.isBlank()) {
            inviteStatus = "missing"
            return@LaunchedEffect
        }
        // Any non-blank token forces the gate route, even when the app started on Intro.
        activeRoute = AuraRoute.InviteGate
        inviteStatus = "checking"
        // Validation runs on IO. The result maps to valid with info, to the server's status, or to
        // "error" on a network failure.
        when (val result = withContext(Dispatchers.IO) { validateInvite(activeInviteToken) }) {
            is AuraApi.ValidateInviteResult.Valid -> {
                inviteInfo = result.info
                inviteStatus = "valid"
            }
            is AuraApi.ValidateInviteResult.Invalid -> {
                inviteStatus = result.status
            }
            AuraApi.ValidateInviteResult.NetworkError -> inviteStatus = "error"
        }
    }

    // Writes the account into prefs, mirrors nick and email into the fields, and clears invite and
    // code state. It then routes to Chat if the account already has an interface, or to
    // InterfacePicker otherwise.
    fun applyAccount(account: AuraApi.Account) {
        prefs.deviceId = account.deviceId
        prefs.nick = account.nick
        prefs.email = account.email
        prefs.avatarUri = account.avatarUrl
        prefs.preferredInterface = account.preferredInterface
        // Marks the account as registered, so the launch effect no longer clears the stored email.
        prefs.isRegistered = true
        authNick = account.nick
        authEmail = account.email
        activeInviteToken = ""
        prefs.pendingAccountInviteToken = null
        inviteStatus = "missing"
        inviteInfo = null
        emailToken = null
        authCode = ""
        authAwaitingCode = false
        authError = null
        codeVerdict = CodeFieldVerdict.Idle
        activeRoute = if (!account.preferredInterface.isNullOrBlank()) {
            AuraRoute.Chat
        } else {
            AuraRoute.InterfacePicker
        }
    }

    // With resend false, this starts a new code request: it empties the code field and shows it.
    // With resend true, the current code input and field visibility stay as they are.
    fun requestCode(resend: Boolean) {
        if (authBusy || codeVerdict == CodeFieldVerdict.Ok) return
        val normalized = authEmail.trim().lowercase(Locale.ROOT)
        if (!EmailRegex.matches(normalized)) {
            authError = AuraApi.authErrorText("email_invalid")
            return
        }
        authEmail = normalized
        authError = null
        codeVerdict = CodeFieldVerdict.Idle
        if (!resend) {
            authCode = ""
            authAwaitingCode = true
        }
        // Busy is set before the coroutine starts and cleared before the result is handled, so the
        // result handling can call requestCode again.
        authBusy = true
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                requestEmailCodeResult(normalized, prefs, activeInviteTokenState)
            }
            authBusy = false
            when (result) {
                is AuraApi.RequestCodeResult.Ok -> {
                    // The email the server returns replaces the one typed in.
                    authEmail = result.email
                    // A dev code, when present, is shown through the error line.
                    if (!result.devCode.isNullOrBlank()) {
                        authError = "Dev-код: ${result.devCode}"
                    }
                }
                is AuraApi.RequestCodeResult.Cooldown -> {
                    authAwaitingCode = true
                    // Rounds the wait up to whole seconds. For example, 1500 ms gives (1500 + 999)
                    // / 1000 = 2 s, and 0 ms gives 0, which is raised to 1.
                    val seconds = ((result.retryAfterMs + 999L) / 1000L).coerceAtLeast(1L)
                    authError = "Подожди $seconds сек. и запроси код снова"
                }
                is AuraApi.RequestCodeResult.Err -> {
                    // Keep the code field open when the failure is transient.
                    val transient = result.code == "network" || result.code == "email_send_failed"
                    // A non-transient error on a first request sends the user back to the email
                    // field. A resend, or a network or send failure, keeps the code field open.
                    if (!resend && !transient) {
                        authAwaitingCode = false
                    }
                    authError = AuraApi.authErrorText(result.code)
                }
            }
        }
    }

    fun verifyCode() {
        if (authBusy || codeVerdict == CodeFieldVerdict.Ok) return
        val normalized = authEmail.trim().lowercase(Locale.ROOT)
        // "12 34-56" becomes "123456". With fewer than six digits the call does nothing and sets
        // no error.
        val digits = authCode.filter { it.isDigit() }.take(6)
        if (digits.length != 6) return
        authError = null
        codeVerdict = CodeFieldVerdict.Idle
        authBusy = true
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                verifyEmailCodeResult(normalized, digits, prefs, activeInviteTokenState)
            }
            authBusy = false
            when (result) {
                is AuraApi.VerifyCodeResult.Existing -> {
                    // An Ok verdict blocks further requests and verifies during the 2 s pause.
                    codeVerdict = CodeFieldVerdict.Ok
                    authEmail = result.account.email.ifBlank { normalized }
                    // Server values win when they are non-blank, and the local fields fill the
                    // gaps. The copy below then uses these merged values.
                    authNick = result.account.nick.ifBlank { authNick }
                    emailToken = null
                    authError = null
                    // Let the success state show before leaving the screen.
                    delay(2000)
                    // Stored only after the pause, just before applyAccount switches the route.
                    prefs.inviteAuthToken = result.inviteAuthToken
                    // A null avatar from the server keeps the locally stored one; without a stored
                    // interface the user must pick one before chat.
                    applyAccount(
                        result.account.copy(nick = authNick, email = authEmail, avatarUrl = result.account.avatarUrl ?: prefs.avatarUri),
                    )
                }
                is AuraApi.VerifyCodeResult.New -> {
                    // For a new account the email token is kept for submitRegistration. After 2 s
                    // the code state is reset and the nick step opens.
                    codeVerdict = CodeFieldVerdict.Ok
                    emailToken = result.emailToken
                    authEmail = result.email
                    authError = null
                    delay(2000)
                    authCode = ""
                    authAwaitingCode = false
                    codeVerdict = CodeFieldVerdict.Idle
                    activeRoute = AuraRoute.AuthNick
                }
                is AuraApi.VerifyCodeResult.Err -> {
                    // Leaves the code field open with an Error verdict. The next keystroke resets
                    // it to Idle.
                    codeVerdict = CodeFieldVerdict.Error
                    authError = AuraApi.authErrorText(result.code)
                }
            }
        }
    }

    // AppUpdateHost is placed after the route content in this Box, so it draws over every route.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Switches screens whenever activeRoute changes, using routeTransition for the animation.
        AnimatedContent(
            targetState = activeRoute,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = { routeTransition() },
            label = "aura-route",
        ) { route ->
            when (route) {
                // The arguments are the status, the inviter nick, the expiry (0 when unknown), the
                // input text, and then the callbacks for edit, submit, continue, skip and retry.
                AuraRoute.InviteGate ->
                    InviteGateScreen(
                        inviteStatus,
                        inviteInfo?.inviterNick,
                        inviteInfo?.expiresAt ?: 0L,
                        inviteInput,
                        {
                            inviteInput = it
                            // Editing after a failed check resets the status to "missing" so the
                            // error disappears. "checking" and "valid" are left alone.
                            if (inviteStatus in setOf("invalid", "expired", "used", "revoked", "error")) {
                                inviteStatus = "missing"
                            }
                        },
                        {
                            // A token extracted from the input is stored and the retry counter is
                            // bumped. Because the argument is unchanged, the effect then
                            // revalidates this typed token.
                            val t = extractAccountInviteToken(inviteInput)
                            if (!t.isNullOrBlank()) {
                                activeInviteToken = t
                                prefs.pendingAccountInviteToken = t
                                inviteRetry++
                            } else {
                                inviteStatus = "invalid"
                            }
                        },
                        {
                            // Continuing is allowed only after a successful check.
                            if (inviteStatus == "valid") {
                                activeRoute = AuraRoute.AuthEmail
                            }
                        },
                        {
                            // This callback goes to the email step without checking the invite
                            // status.
                            authError = null
                            activeRoute = AuraRoute.AuthEmail
                        },
                        { inviteRetry++ },
                        modifier = Modifier.fillMaxSize(),
                    )

                AuraRoute.Intro ->
                    IntroScreen(
                        {
                            authError = null
                            // Intro always leads to the invite gate.
                            activeRoute = AuraRoute.InviteGate
                        },
                        Modifier.fillMaxSize(),
                    )

                // Both routes show LoginScreen. The code step follows authAwaitingCode rather than
                // the route value.
                AuraRoute.AuthEmail,
                AuraRoute.AuthCode,
                ->
                    LoginScreen(
                        authEmail,
                        {
                            // Input is cut to AuraLimits.EMAIL characters.
                            authEmail = it.take(AuraLimits.EMAIL)
                            authError = null
                        },
                        authCode,
                        { value ->
                            authCode = value
                            // After success, further typing leaves the Ok verdict and the message
                            // as they are.
                            if (codeVerdict != CodeFieldVerdict.Ok) {
                                codeVerdict = CodeFieldVerdict.Idle
                                authError = null
                            }
                            // Auto-verifies at exactly six characters. verifyCode filters digits,
                            // so six characters that include a non-digit do nothing.
                            if (value.length == 6) {
                                verifyCode()
                            }
                        },
                        authAwaitingCode,
                        authBusy,
                        codeVerdict,
                        authError,
                        { requestCode(false) },
                        { requestCode(true) },
                        {
                            // Returns to email entry and clears all code state.
                            authAwaitingCode = false
                            authCode = ""
                            authError = null
                            codeVerdict = CodeFieldVerdict.Idle
                        },
                        {
                            // Same reset as the previous callback, plus a return to the invite
                            // gate.
                            authAwaitingCode = false
                            authCode = ""
                            authError = null
                            codeVerdict = CodeFieldVerdict.Idle
                            activeRoute = AuraRoute.InviteGate
                        },
                        modifier = Modifier.fillMaxSize(),
                    )

                AuraRoute.AuthNick ->
                    AuthNickScreen(
                        authNick,
                        {
                            authNick = it
                            authError = null
                        },
                        {
                            val trimmed = authNick.trim()
                            // The trimmed nick must have at least two characters and is stored cut
                            // to 24. For example, " a " is rejected and a 30-character nick keeps
                            // its first 24.
                            if (trimmed.length < 2) {
                                authError = AuraApi.authErrorText("nick_required")
                            } else {
                                authNick = trimmed.take(24)
                                authError = null
                                activeRoute = AuraRoute.AuthAvatar
                            }
                        },
                        Modifier.fillMaxSize(),
                        authError,
                        authBusy,
                    )

                // Skipping and picking both lead to the interface picker. Only a pick stores the
                // avatar path.
                AuraRoute.AuthAvatar ->
                    AuthAvatarScreen(
                        { activeRoute = AuraRoute.InterfacePicker },
                        { path ->
                            prefs.avatarUri = path
                            activeRoute = AuraRoute.InterfacePicker
                        },
                        Modifier.fillMaxSize(),
                    )

                AuraRoute.InterfacePicker ->
                    InterfacePickerScreen(
                        { iface ->
                            if (authBusy) return@InterfacePickerScreen
                            authError = null
                            authBusy = true
                            scope.launch {
                                // A local holder that submitRegistration can write an error into.
                                // A blank value afterwards becomes no error.
                                val error = mutableStateOf("")
                                submitRegistration(
                                    prefs,
                                    iface,
                                    authNickState,
                                    authBusyState,
                                    error,
                                    emailTokenState,
                                    activeInviteTokenState,
                                    inviteStatusState,
                                    inviteInfoState,
                                    authEmailState,
                                    activeRouteState,
                                )
                                authError = error.value.ifBlank { null }
                            }
                        },
                        Modifier.fillMaxSize(),
                        authBusy,
                        authError,
                    )

                AuraRoute.Chat -> {
                    // Remembered for as long as the Chat route stays composed. It uses the
                    // application's messenger when the context is an AuraApplication, and builds a
                    // new DiscordController otherwise.
                    val discordController = remember {
                        val app = prefs.appContext.applicationContext as? AuraApplication
                        app?.messenger() ?: DiscordController(prefs)
                    }
                    val discordStateHolder = discordController.state.collectAsState()
                    val discordState by discordStateHolder
                    // Made after sign-in, while the activity is already in the foreground.
                    LaunchedEffect(discordController) { discordController.onForeground() }
                    // The server value is used only if it is "telegram" or "discord". Otherwise
                    // the stored preference is used, and then "discord".
                    val resolvedInterface = discordState.preferredInterface
                        ?.takeIf { it == "telegram" || it == "discord" }
                        ?: prefs.preferredInterface
                        ?: "discord"

                    // The server may demand registration for an existing session.
                    LaunchedEffect(discordState.registrationRequired) {
                        handleInviteGate(
                            accountInviteToken,
                            discordController,
                            prefs,
                            discordStateHolder,
                            authNickState,
                            authEmailState,
                            authCodeState,
                            authAwaitingCodeState,
                            emailTokenState,
                            activeInviteTokenState,
                            inviteInfoState,
                            inviteStatusState,
                            activeRouteState,
                            inviteRetryState,
                        )
                    }

                    // Keyed on both values, so the same channel opens again when a new request id
                    // arrives.
                    LaunchedEffect(openChannelId, openChannelRequestId) {
                        openInitialChannel(openChannelId, discordController)
                    }

                    // Shared URIs waiting for the user to pick a target.
                    val sharePendingState = remember { mutableStateOf(emptyList<Uri>()) }
                    var sharePending by sharePendingState
                    val shareDraftState = remember { mutableStateOf("") }
                    var shareDraft by shareDraftState
                    val shareTargetState = remember { mutableStateOf<String?>(null) }
                    var shareTarget by shareTargetState
                    // The share request id that was last delivered into a DM. The preview sync
                    // receives it.
                    val shareHandledRequestIdState = remember { mutableLongStateOf(0L) }
                    var shareHandledRequestId by shareHandledRequestIdState

                    // Runs for each new share request id and loads the shared content into the
                    // pending state.
                    LaunchedEffect(shareRequestId) {
                        applyNewShare(shareRequestId, shareUris, shareText, sharePendingState, shareDraftState, shareTargetState)
                    }

                    // A preview that arrives later enriches the pending share, or the composer it
                    // was already delivered to.
                    LaunchedEffect(sharePreviewId) {
                        syncSharedComposer(
                            sharePreviewId,
                            shareText,
                            shareUris,
                            shareRequestId,
                            discordController,
                            sharePendingState,
                            shareDraftState,
                            shareTargetState,
                            shareHandledRequestIdState,
                        )
                    }

                    // Unregisters the push token through the controller, stops the controller, and
                    // clears the session. It then resets the onboarding fields and returns to
                    // AuthEmail instead of Intro.
                    val onLogout: () -> Unit = {
                        FcmRegistrar.unregister(context) { token ->
                            discordController.unregisterFcmToken(token)
                        }
                        discordController.stop()
                        prefs.clearSession()
                        authNick = ""
                        authEmail = ""
                        authCode = ""
                        authAwaitingCode = false
                        emailToken = null
                        activeRoute = AuraRoute.AuthEmail
                    }

                    // "What's new" sheet, shown once the chat is connected.
                    val whatsNewVisibleState = remember { mutableStateOf(false) }
                    // Set by checkWhatsNew and cleared when the sheet is dismissed.
                    var whatsNewVisible by whatsNewVisibleState
                    val latest = WhatsNewCatalog.latest
                    // Checks again on every connection state change.
                    LaunchedEffect(discordState.conn) {
                        checkWhatsNew(prefs, discordStateHolder, whatsNewVisibleState)
                    }

                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Switching skins crossfades with a sideways slide whose direction depends
                        // on the target.
                        AnimatedContent(
                            targetState = resolvedInterface,
                            modifier = Modifier.fillMaxSize(),
                            transitionSpec = {
                                (
                                    fadeIn(animationSpec = tween(280))
                                        + slideInHorizontally(animationSpec = tween(320)) {
                                            // Entering telegram slides in from width/12 to the
                                            // right, for example 90 px on a 1080 px screen.
                                            // Entering discord slides in from the left.
                                            if (targetState == "telegram") it / 12 else -it / 12
                                        }
                                    ) togetherWith (
                                    fadeOut(animationSpec = tween(220))
                                        + slideOutHorizontally(animationSpec = tween(260)) {
                                            // The old skin moves width/14 the other way, about 77
                                            // px on 1080 px.
                                            if (targetState == "telegram") -it / 14 else it / 14
                                        }
                                    )
                            },
                            label = "messenger-iface",
                        ) { skin ->
                            if (skin == "telegram") {
                                TelegramApp(
                                    discordController,
                                    Modifier.fillMaxSize(),
                                    onLogout,
                                )
                            } else {
                                DiscordApp(
                                    discordController,
                                    Modifier.fillMaxSize(),
                                    onLogout,
                                )
                            }
                        }

                        // The share overlay stays over the chat while there are pending URIs or
                        // non-blank draft text.
                        if (sharePending.isNotEmpty() || shareDraft.isNotBlank()) {
                            val targets = discordState.dms
                                .filter {
                                    // Targets are DMs that are not official, not dormant and have
                                    // a channel id. Saved chats are offered only in the telegram
                                    // skin.
                                    !it.isOfficial && !it.dormant && !it.channelId.isNullOrBlank() &&
                                        (resolvedInterface == "telegram" || !it.isSaved)
                                }
                                .sortedWith(LastActivityComparator())
                            ShareTargetScreen(
                                resolvedInterface == "telegram",
                                targets,
                                discordState.me?.id,
                                discordState.conn != ConnState.Connected && targets.isEmpty(),
                                { dm ->
                                    val uris = sharePending
                                    val text = shareDraft
                                    sharePending = emptyList()
                                    shareDraft = ""
                                    shareTarget = dm.channelId
                                    shareHandledRequestId = shareRequestId
                                    discordController.shareIntoDm(dm, uris, text)
                                },
                                {
                                    // Cancelling drops the pending share and forgets the target.
                                    sharePending = emptyList()
                                    shareDraft = ""
                                    shareTarget = null
                                },
                            )
                        }

                        // The sheet shows only while the flag is set and the connection is
                        // Connected.
                        if (whatsNewVisible && discordState.conn == ConnState.Connected) {
                            WhatsNewSheet(
                                latest,
                                Color(0xFF5865F2),
                                Color.White,
                                Color(0xFFB5BAC1),
                                {
                                    // Records the latest revealId in prefs as seen, then hides the
                                    // sheet.
                                    prefs.whatsNewSeenVersion = latest.revealId
                                    whatsNewVisible = false
                                },
                                Modifier,
                                prefs.interfaceEffectsEnabled,
                                prefs.whatsNewSplashEnabled,
                            )
                        }

                        // Drawn last, so call UI sits above the share overlay and the sheet. Its
                        // style follows the resolved skin.
                        MobileCallHost(
                            discordController,
                            if (resolvedInterface == "telegram") MobileCallStyle.Telegram else MobileCallStyle.Discord,
                        )
                    }
                }
            }
        }

        // The arguments are the offer, the downloading flag, the progress, the status, a flag that
        // is true while permission is missing, and then the snooze, install and permission
        // callbacks.
        AppUpdateHost(
            updateOffer,
            updateDownloading,
            downloadProgress,
            updateStatus,
            !installPermissionGranted,
            {
                val info = updateOffer ?: return@AppUpdateHost
                // Snoozes this version code with the value 2.5 and hides the sheet. The poll loop
                // skips snoozed versions unless they are forced.
                prefs.snoozeAppUpdate(info.versionCode, 2.5)
                updateOffer = null
                updateStatus = null
            },
            {
                val info = updateOffer ?: return@AppUpdateHost
                // Checked fresh at tap time, because the cached flag may be stale.
                if (!AppUpdate.canRequestInstallPermission(context)) {
                    // First real user tap also opens the unknown-source setting; the
                    // result path installs automatically after return.
                    installPermissionGranted = false
                    pendingInstallAfterPermission = true
                    updateStatus = null
                    installPermissionLauncher.launch(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${context.packageName}"),
                        ),
                    )
                    return@AppUpdateHost
                }
                // With the permission present, the download starts right away.
                installPermissionGranted = true
                startUpdateDownload(
                    scope = scope,
                    context = context,
                    prefs = prefs,
                    info = info,
                    setDownloading = { updateDownloading = it },
                    setProgress = { downloadProgress = it },
                    setStatus = { updateStatus = it },
                    clearOffer = { updateOffer = null },
                )
            },
            {
                // The explicit permission button also sets the pending flag, so granting the
                // permission leads straight into the download.
                pendingInstallAfterPermission = true
                updateStatus = null
                installPermissionLauncher.launch(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    ),
                )
            },
        )
    }
}

/**
 * Leaving Intro for the email step or the invite gate uses a 480 ms fade with an upward slide from
 * height/18, for example 100 px on an 1800 px screen. The old screen rises height/24, which is 75
 * px.
 */
private fun AnimatedContentTransitionScope<AuraRoute>.routeTransition() =
    if (initialState == AuraRoute.Intro &&
        (targetState == AuraRoute.AuthEmail || targetState == AuraRoute.InviteGate)
    ) {
        (
            fadeIn(animationSpec = tween(480), initialAlpha = 0f)
                + slideInVertically(animationSpec = tween(480)) { it / 18 }
            ) togetherWith (
            fadeOut(animationSpec = tween(360), targetAlpha = 0f)
                + slideOutVertically(animationSpec = tween(360)) { -it / 24 }
            )
    } else {
        // Every other route change is a plain crossfade: 320 ms in and 240 ms out.
        fadeIn(animationSpec = tween(320), initialAlpha = 0f).togetherWith(
            fadeOut(animationSpec = tween(240), targetAlpha = 0f),
        )
    }

/**
 * The callbacks let this function change the caller's Compose state without holding it. It runs in
 * the composable's remembered scope, so it is cancelled when that composable leaves composition.
 */
private fun startUpdateDownload(
    scope: CoroutineScope,
    context: Context,
    prefs: AuraPrefs,
    info: AppUpdateInfo,
    setDownloading: (Boolean) -> Unit,
    setProgress: (Float) -> Unit,
    setStatus: (String?) -> Unit,
    clearOffer: () -> Unit,
) {
    scope.launch {
        setDownloading(true)
        setProgress(0f)
        setStatus(null)
        // Waits 2.8 s after resetting the progress and status before the download begins.
        delay(2800)
        val file = withContext(Dispatchers.IO) {
            // The progress callback is called from the IO download.
            downloadUpdateFile(context, info) { setProgress(it) }
        }
        // A null file counts as a failed download. The offer stays, so the user can tap install
        // again.
        if (file == null) {
            setDownloading(false)
            setStatus("Не удалось скачать. Попробуй ещё раз.")
            return@launch
        }
        setStatus("Установка…")
        // If the installer cannot be opened, the offer stays and an error status is shown instead.
        val installed = AppUpdate.installApk(context, file)
        setDownloading(false)
        if (installed) {
            // Clears the stored snooze, so no old snooze hides later versions.
            prefs.updateSnoozeUntilMs = 0L
            prefs.updateSnoozeVersionCode = 0
            clearOffer()
            setStatus(null)
        } else {
            setStatus("Не удалось открыть установщик")
        }
    }
}
