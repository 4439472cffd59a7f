package ru.privelor.app.ui.links

import android.content.Context
import android.content.Intent
import android.net.Uri
import ru.privelor.app.MainActivity

/** A link found in text in the form a browser takes: one without a scheme gets `https://`. */
internal fun normalizeAuraUrl(raw: String): String {
    val url = raw.trim()
    return if (Regex("^[A-Za-z][A-Za-z0-9+.-]*:").containsMatchIn(url)) url else "https://$url"
}

/**
 * Opens a link: an Aura link (`aura://…` or the web invite form) goes back to MainActivity, which
 * reads the invite from it; any other link goes to the app that views it.
 */
internal fun openAuraUrl(context: Context, url: String) {
    val uri = Uri.parse(normalizeAuraUrl(url))
    val aura = uri.scheme.equals("aura", ignoreCase = true) ||
        uri.host.equals("invite-host.example", ignoreCase = true)
    val intent = if (aura) Intent(Intent.ACTION_VIEW, uri, context, MainActivity::class.java) else Intent(Intent.ACTION_VIEW, uri)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { context.startActivity(intent) }
}
