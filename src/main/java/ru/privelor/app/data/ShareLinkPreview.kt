package ru.privelor.app.data

import android.content.Context
import android.net.Uri
import android.text.Html
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * A link shared into the app, read once for the composer: the page's title ahead of the text, and
 * its og:image copied into the cache.
 */
class ShareLinkPreview(val caption: String, val image: Uri?) {
    companion object {
        private val LinkRegex = Regex("https?://[^\\s<>\"]+", RegexOption.IGNORE_CASE)
        private val TitleRegex = Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE)

        /** Null when the text has no link or its page can't be read. */
        fun load(context: Context, text: String): ShareLinkPreview? = runCatching {
            val link = LinkRegex.find(text)?.value ?: return null
            // The head is enough: at most 256 KB of the page is read.
            val html = open(link)?.bufferedReader()?.use { reader ->
                buildString {
                    val buffer = CharArray(8192)
                    while (length < 256 * 1024) append(buffer, 0, reader.read(buffer).takeIf { it >= 0 } ?: break)
                }
            } ?: return null
            val title = (meta(html, "og:title") ?: TitleRegex.find(html)?.groupValues?.get(1))
                ?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString().trim() }
                .orEmpty()
            val image = meta(html, "og:image")?.let { saveImage(context, URL(URL(link), it).toString()) }
            if (title.isBlank() && image == null) return null
            val caption = if (title.isBlank() || text.contains(title)) text.trim() else "$title\n${text.trim()}"
            ShareLinkPreview(caption, image)
        }.getOrNull()

        private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).run {
            connectTimeout = 6_000
            readTimeout = 10_000
            if (responseCode in 200..299) inputStream else null
        }

        /** The content of `<meta property="[name]" content="…">`, in either attribute order. */
        private fun meta(html: String, name: String): String? {
            val tag = Regex("<meta[^>]+(?:property|name)=[\"']${Regex.escape(name)}[\"'][^>]*>", RegexOption.IGNORE_CASE)
                .find(html)?.value ?: return null
            return Regex("content=[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE).find(tag)?.groupValues?.get(1)
                ?.takeIf { it.isNotBlank() }
        }

        private fun saveImage(context: Context, url: String): Uri? {
            val dir = File(context.cacheDir, "shares").apply { mkdirs() }
            val file = File(dir, "link-${System.currentTimeMillis()}.jpg")
            open(url)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return null
            return if (file.length() > 0L) Uri.fromFile(file) else null
        }
    }
}
