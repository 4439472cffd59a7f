/*
 * Turns an incoming share intent into a Payload of Uris and text, and copies one shared Uri into
 * the app cache as a local file Uri. read combines extract and extractText. Both return empty
 * results for any action other than ACTION_SEND and ACTION_SEND_MULTIPLE, and both prefer the
 * intent extras over clip data. copyToCache is a separate call the caller makes for each Uri.
 */
package ru.privelor.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import java.io.File

/** Reads and copies Android share-sheet payloads into local file Uris. */
object ShareIntents {
    data class Payload(
        val uris: List<Uri> = emptyList(),
        val text: String = "",
    )

    fun read(intent: Intent?): Payload = Payload(
        uris = extract(intent),
        text = extractText(intent),
    )

    /**
     * A single send reads one EXTRA_STREAM Uri and a multiple send reads a list. distinct keeps
     * the first occurrence of each Uri, so a Uri shared twice appears once.
     */
    fun extract(intent: Intent?): List<Uri> {
        if (intent == null) return emptyList()
        val action = intent.action ?: return emptyList()
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return emptyList()
        val result = mutableListOf<Uri>()
        if (action == Intent.ACTION_SEND) {
            streamUri(intent)?.let(result::add)
        } else {
            streamUris(intent)?.let(result::addAll)
        }
        // Fall back to the clip data when no stream extra was given.
        if (result.isEmpty()) {
            intent.clipData?.let { clip ->
                for (i in 0 until clip.itemCount) {
                    clip.getItemAt(i)?.uri?.let(result::add)
                }
            }
        }
        return result.distinct()
    }

    fun extractText(intent: Intent?): String {
        if (intent == null) return ""
        val action = intent.action ?: return ""
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return ""
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.trim().orEmpty()
        val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)?.trim().orEmpty()
        // When both are present, the subject goes on its own line ahead of the text, unless the
        // text already contains it. For example, subject "Hi" with text "Hi there" yields just "Hi
        // there".
        val composed = when {
            text.isBlank() -> subject
            subject.isBlank() -> text
            !text.contains(subject) -> "$subject\n$text"
            else -> text
        }
        // Output is capped at 2000 characters. Clip text is read only when the extras compose to
        // blank, and the first non-blank clip item wins.
        if (composed.isNotBlank()) return composed.take(2000)
        val clip = intent.clipData ?: return ""
        for (i in 0 until clip.itemCount) {
            val value = clip.getItemAt(i)?.text?.toString()?.trim().orEmpty()
            if (value.isNotBlank()) return value.take(2000)
        }
        return ""
    }

    fun copyToCache(context: Context, uri: Uri): Uri? {
        val resolver = context.contentResolver
        val mime = resolver.getType(uri).orEmpty()
        // When the MIME map has no extension, video types get mp4 and anything else, including a
        // missing type, gets jpg.
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
            ?: if (mime.startsWith("video/")) "mp4" else "jpg"
        val dir = File(context.cacheDir, "shares").apply { mkdirs() }
        val file = File(dir, "share-${System.currentTimeMillis()}-${uri.hashCode().toUInt()}.$extension")
        // Returns null when the stream cannot be opened, when the copy throws, or when the copied
        // file is empty.
        return runCatching {
            resolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            } ?: return null
            if (file.length() <= 0L) null else Uri.fromFile(file)
        }.getOrNull()
    }

    /**
     * API 33 and up use the typed getParcelableExtra, and older versions use the deprecated
     * untyped form; streamUris does the same for lists.
     */
    private fun streamUri(intent: Intent): Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_STREAM)
        }

    private fun streamUris(intent: Intent): ArrayList<Uri>? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
        }
}
