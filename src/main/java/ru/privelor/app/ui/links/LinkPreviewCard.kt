/*
 * Finds the first link in message text and turns a web link into a preview card. loadLinkPreview
 * checks LinkPreviewStore first. Otherwise it fetches the page over HttpURLConnection and reads
 * its og: meta tags or its title element, and it caches only previews that have a title or a
 * description. AuraLinkPreviewCard runs that load on the IO dispatcher once per url and draws
 * nothing until a preview arrives; aura: links are never fetched. YouTube hosts get tap handling
 * chosen by the style, and in the Discord look they can show an embedded player in a WebView.
 */
package ru.privelor.app.ui.links

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import android.webkit.WebView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val urlInText = Regex("""(?i)\b((?:https?|aura)://[^\s<>()]+|www\.[^\s<>()]+)""")

/** The first link of a message's text, normalized; null when there is none. */
internal fun firstLinkIn(text: String): String? =
    urlInText.find(text)?.value?.trimEnd('.', ',', '!', '?', ':', ';')?.let(normalizeAuraUrlReference)

private fun isYoutube(host: String) = host.removePrefix("www.").removePrefix("m.").let { it == "youtube.com" || it == "youtu.be" }

/** The player page of a YouTube link (`youtu.be/ID` or `…?v=ID`); null when it names no video. */
private fun youtubeEmbedUrl(url: String): String? {
    val uri = Uri.parse(url)
    // A youtu.be link carries the id as its last path segment, so youtu.be/abc gives abc; other
    // hosts use the v query parameter, so watch?v=abc gives abc. A link with neither gives null,
    // and the card then never shows a player.
    val id = (if (uri.host.orEmpty().endsWith("youtu.be")) uri.lastPathSegment else uri.getQueryParameter("v")) ?: return null
    return "https://www.youtube.com/embed/$id?autoplay=1"
}

/**
 * Returns the final URL after redirects together with at most the first 200,000 characters of the
 * body; any failure, such as a malformed url or a timeout, becomes null through runCatching.
 */
private fun fetchPreviewPage(url: String): PreviewPage? = runCatching {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 8_000
    conn.readTimeout = 8_000
    conn.instanceFollowRedirects = true
    try {
        // A non-2xx answer gives no preview; this return leaves the whole function, and the
        // finally block still disconnects.
        if (conn.responseCode !in 200..299) return null
        PreviewPage(conn.url.toString(), conn.inputStream.bufferedReader().use { it.readText().take(200_000) })
    } finally {
        conn.disconnect()
    }
}.getOrNull()

/**
 * Finds the content of the first meta tag whose property or name equals name; the attribute must
 * come before content in the tag, and a blank value counts as absent.
 */
private fun metaContent(html: String, name: String): String? =
    Regex("""<meta[^>]+(?:property|name)=["']$name["'][^>]*content=["']([^"']*)["']""", RegexOption.IGNORE_CASE)
        .find(html)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }

/** The preview of a web link: the cache first, then the page's og: tags (kept in the cache). */
internal fun loadLinkPreview(url: String): AuraLinkPreview? {
    // The cache is keyed by the url as requested, not by the final url after redirects.
    LinkPreviewStore.get(url)?.let { return it }
    val page = fetchPreviewPage(url) ?: return null
    val host = Uri.parse(page.finalUrl).host.orEmpty()
    // An og:title wins; the title element is only the fallback.
    val title = metaContent(page.html, "og:title")
        ?: Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE).find(page.html)?.groupValues?.get(1)?.trim()
    val preview = AuraLinkPreview(
        url = page.finalUrl,
        host = host,
        title = title?.takeIf { it.isNotBlank() },
        description = metaContent(page.html, "og:description") ?: metaContent(page.html, "description"),
        imageUrl = metaContent(page.html, "og:image"),
        faviconUrl = null,
    )
    // A page with neither a title nor a description, for example one with only og:image, gives
    // null and is not cached, so it is fetched again the next time.
    if (preview.title == null && preview.description == null) return null
    LinkPreviewStore.set(url, preview)
    return preview
}

/**
 * A card under a message with the title and description of its link; a tap opens the link. A
 * YouTube link is drawn in the [youtubeStyle] of the look it is in.
 */
@Composable
internal fun AuraLinkPreviewCard(
    url: String,
    accent: Color,
    modifier: Modifier = Modifier,
    youtubeStyle: YoutubePreviewStyle = YoutubePreviewStyle.Discord,
) {
    val context = LocalContext.current
    val preview = remember(url) { mutableStateOf<AuraLinkPreview?>(null) }
    // Keyed on url, so a new link restarts the load; aura: links are skipped, and the card then
    // stays empty.
    LaunchedEffect(url) {
        if (url.startsWith("aura:", ignoreCase = true)) return@LaunchedEffect
        preview.value = withContext(Dispatchers.IO) { loadLinkPreview(url) }
    }
    // Until the load finishes, or when it gives null, nothing is drawn.
    val p = preview.value ?: return
    val youtube = isYoutube(p.host)
    // state carries the preview into the generic tap handler; both holders are recreated when the
    // preview object changes, so a new link starts out not playing.
    val state = remember(p) { mutableStateOf(p) }
    val playing = remember(p) { mutableStateOf(false) }
    Column(
        modifier
            .padding(top = 4.dp)
            .widthIn(max = 360.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xFF2B2D31))
            .pointerInput(
                p,
                if (youtube && youtubeStyle == YoutubePreviewStyle.Telegram) {
                    // In the Telegram look a YouTube card gets the watch handler built from the
                    // preview url. In the Discord look a YouTube card toggles playing instead. Any
                    // other host uses the generic tap, which receives state.
                    YoutubeWatchGestureHandlerSecond(context, p.url)
                } else if (youtube) {
                    YoutubePlayGestureHandler(playing)
                } else {
                    PointerInputEventHandler { awaitEachGesture { awaitAuraLinkPreviewTap(context, state) } }
                },
            )
            .padding(10.dp),
    ) {
        // The header names the site: YouTube for its hosts, otherwise the host of the final url.
        Text(if (youtube) "YouTube" else p.host, color = Color(0xFFB5BAC1), fontSize = 12.sp)
        // In the Discord look a tap on the card plays the video in it; its title opens the video.
        val watch = if (youtube && youtubeStyle == YoutubePreviewStyle.Discord) Modifier.pointerInput(p, YoutubeWatchGestureHandler(context, p.url)) else Modifier
        p.title?.let {
            Text(it, watch.fillMaxWidth(), color = accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        p.description?.let {
            Text(it, color = Color(0xFFDBDEE1), fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        // The player appears only after playing is set and the url yields a video id; the WebView
        // needs JavaScript for the embed page and is kept in a 16:9 box.
        if (playing.value) youtubeEmbedUrl(p.url)?.let { embed ->
            AndroidView({ WebView(it).apply { settings.javaScriptEnabled = true; loadUrl(embed) } }, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        }
    }
}
