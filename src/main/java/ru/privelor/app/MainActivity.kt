/*
 * Hosts the Compose UI and turns incoming intents into Compose state that AuraApp reads:
 * notification taps pick a channel to open, share intents supply text and URIs, and deep links
 * supply an account invite token. Channel-open and share requests each bump a counter, so the UI
 * can tell a repeated request apart from a recomposition with the same values. Share payloads are
 * cleared from the intent, then copied to cache and paired with a link preview off the main
 * thread. A generation number discards results that a newer share has overtaken. Lifecycle
 * callbacks pass foreground, background and focus events to the messenger only while a session
 * exists.
 */
package ru.privelor.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.privelor.app.data.AuraNotify
import ru.privelor.app.data.AuraPrefs
import ru.privelor.app.data.DiscordController
import ru.privelor.app.data.FcmRegistrar
import ru.privelor.app.data.ShareIntents
import ru.privelor.app.data.ShareLinkPreview
import ru.privelor.app.ui.AuraApp
import ru.privelor.app.ui.theme.AuraTheme

class MainActivity : ComponentActivity() {
    /**
     * The callback re-reads notification status whether the user granted or denied the permission.
     */
    private val notifyPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { FcmRegistrar.refreshStatus(this) }

    private val inviteToken = mutableStateOf<String?>(null)

    private val openChannelId = mutableStateOf<String?>(null)
    /**
     * Incremented on every channel-open request, so opening the same channel twice still changes
     * the state the UI observes.
     */
    private val openChannelRequestId = mutableLongStateOf(0L)

    private val shareUris = mutableStateOf<List<Uri>>(emptyList())
    private val shareText = mutableStateOf("")
    /**
     * shareRequestId bumps as soon as a share arrives; sharePreviewId bumps only when processed
     * text and URIs are published.
     */
    private val shareRequestId = mutableLongStateOf(0L)
    private val sharePreviewId = mutableLongStateOf(0L)
    /**
     * Plain counter, not Compose state. It only lets the coroutine in applyShareIntent detect that
     * a newer share started while it was working.
     */
    private var shareGeneration = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        inviteToken.value = accountInviteToken(intent)

        applyOpenChannelIntent(intent)
        applyShareIntent(intent)

        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = false
        @Suppress("DEPRECATION")
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            window.navigationBarDividerColor = android.graphics.Color.TRANSPARENT
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }

        AuraNotify.ensureChannel(this)
        maybeAskNotificationPermission()
        FcmRegistrar.refreshToken(this)

        // One prefs instance is created here and handed to the whole UI tree.
        val prefs = AuraPrefs(this)
        setContent {
            AuraTheme {
                AuraApp(
                    prefs = prefs,
                    modifier = Modifier.fillMaxSize(),
                    openChannelId = openChannelId.value,
                    openChannelRequestId = openChannelRequestId.longValue,
                    shareUris = shareUris.value,
                    shareText = shareText.value,
                    shareRequestId = shareRequestId.longValue,
                    sharePreviewId = sharePreviewId.longValue,
                    accountInviteToken = inviteToken.value,
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        FcmRegistrar.refreshStatus(this)
        // Without a session the early return also leaves the call extra in place, so a later
        // resume can still restore the call.
        val app = messenger() ?: return
        app.onForeground()
        // The extra is removed after restoring, so later resumes with the same intent do not
        // restore the call again.
        if (intent?.getBooleanExtra("aura_open_call", false) == true) {
            app.voiceCalls.restore()
            intent?.removeExtra("aura_open_call")
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        messenger()?.onBackground()
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            messenger()?.onWindowFocusGained()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes onResume read this intent rather than the launching
        // one.
        setIntent(intent)
        // A new intent without a valid token keeps the previous token instead of clearing it.
        inviteToken.value = accountInviteToken(intent) ?: inviteToken.value
        applyOpenChannelIntent(intent)
        applyShareIntent(intent)
        if (intent.getBooleanExtra("aura_open_call", false)) {
            messenger()?.voiceCalls?.restore()
            intent.removeExtra("aura_open_call")
        }
    }

    private fun applyOpenChannelIntent(intent: Intent?) {
        val channelId = AuraNotify.channelIdFromIntent(intent) ?: return
        // The channel is also saved as pending in prefs, alongside the in-memory state.
        AuraPrefs(this).setPendingOpenChannelId(channelId)
        openChannelId.value = channelId
        openChannelRequestId.longValue += 1
        AuraNotify.cancelForChannel(this, channelId)
        intent?.removeExtra("aura_open_channel")
    }

    private fun applyShareIntent(intent: Intent?) {
        val parsed = ShareIntents.read(intent)
        // An empty share leaves all share state untouched.
        if (parsed.uris.isEmpty() && parsed.text.isBlank()) return
        // Убираем share-данные из Intent.
        intent?.action = Intent.ACTION_MAIN
        intent?.removeExtra(Intent.EXTRA_STREAM)
        intent?.removeExtra(Intent.EXTRA_TEXT)
        intent?.removeExtra(Intent.EXTRA_SUBJECT)
        intent?.clipData = null
        shareText.value = parsed.text
        // Text is shown immediately, while URIs stay empty until the cached copies are ready.
        shareUris.value = emptyList()
        // Captured before the coroutine starts and compared after both IO steps.
        val generation = ++shareGeneration
        shareRequestId.longValue += 1
        lifecycleScope.launch {
            val copiedUris = if (parsed.uris.isEmpty()) {
                emptyList()
            } else {
                withContext(Dispatchers.IO) {
                    // Failed copies are dropped. For example, if 1 of 3 URIs copies, the list
                    // holds that one copy; if none copy, the 3 original URIs are used.
                    parsed.uris.mapNotNull { uri ->
                        ShareIntents.copyToCache(this@MainActivity, uri)
                    }
                }.ifEmpty { parsed.uris }
            }
            val preview = if (parsed.text.isBlank()) {
                null
            } else {
                withContext(Dispatchers.IO) {
                    ShareLinkPreview.load(applicationContext, parsed.text)
                }
            }
            // Результат устарел, если за это время пришёл новый share.
            if (generation != shareGeneration) return@launch
            // A non-blank preview caption replaces the shared text.
            val text = preview?.caption?.takeIf { it.isNotBlank() } ?: parsed.text
            // Copied files take priority, and the preview image is used only when no files were
            // shared.
            val uris = when {
                copiedUris.isNotEmpty() -> copiedUris
                preview?.image != null -> listOf(preview.image)
                else -> emptyList()
            }
            // With nothing to show, the early text stays and sharePreviewId is not bumped.
            if (text.isBlank() && uris.isEmpty()) return@launch
            shareText.value = text
            shareUris.value = uris
            sharePreviewId.longValue += 1
        }
    }

    private fun accountInviteToken(intent: Intent?): String? {
        val uri = intent?.data ?: return null
        val token = when {
            uri.scheme.equals("aura", ignoreCase = true) &&
                uri.host.equals("invite", ignoreCase = true) ->
                uri.pathSegments.firstOrNull()
            uri.host.equals("invite-host.example", ignoreCase = true) &&
                uri.pathSegments.firstOrNull().equals("invite", ignoreCase = true) ->
                uri.pathSegments.getOrNull(1)
            else -> null
        } ?: uri.getQueryParameter("invite")
        // After trimming, the token must be 32 to 64 letters, digits, underscores or hyphens. A
        // 20-character token, for example, yields null.
        return token?.trim()?.takeIf { it.matches(Regex("^[A-Za-z0-9_-]{32,64}$")) }
    }

    /** Null until an account is signed in; AuraApp makes the messenger once the session exists. */
    private fun messenger(): DiscordController? =
        (application as? AuraApplication)?.takeIf { AuraPrefs(this).hasSession }?.messenger()

    private fun maybeAskNotificationPermission() {
        // Below Android 13 there is no runtime notification permission to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) return
        notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
