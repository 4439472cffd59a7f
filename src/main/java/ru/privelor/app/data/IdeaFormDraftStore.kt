/*
 * Keeps one idea-form draft in a folder under the app's private files directory, as a JSON
 * metadata file plus up to five photo files. save decodes each photo data URL to bytes, writes it
 * as a file and records the file names in the metadata. load reads those names back and re-encodes
 * each file as a base64 JPEG data URL. A draft without content deletes the whole folder through
 * clear.
 */
package ru.privelor.app.data

import android.content.Context
import android.util.Base64
import java.io.File
import kotlin.io.readBytes
import kotlin.io.readText
import kotlin.io.writeBytes
import kotlin.io.writeText
import org.json.JSONArray
import org.json.JSONObject

/**
 * Локальный черновик формы идеи — на устройстве, а не на сервере.
 */
object IdeaFormDraftStore {

    private const val DIR = "idea-draft"
    private const val META = "meta.json"
    private const val MAX_PHOTOS = 5

    /**
     * Any read or parse failure gives an empty draft; title and body are cut to 80 and 2000
     * characters, and a blank category falls back to "ui".
     */
    fun load(context: Context): IdeaFormDraft {
        val dir = dir(context)
        val meta = File(dir, META)
        if (!meta.isFile) return IdeaFormDraft()
        return runCatching {
            val root = JSONObject(meta.readText())
            val photos = mutableListOf<String>()
            val list = root.optJSONArray("photos") ?: JSONArray()
            // Only the first five names are read; blank names, missing files and empty files are
            // skipped, so the result may hold fewer photos.
            for (i in 0 until minOf(list.length(), MAX_PHOTOS)) {
                val name = list.optString(i)
                if (name.isNullOrBlank()) continue
                val file = File(dir, name)
                if (file.isFile) {
                    val bytes = file.readBytes()
                    if (bytes.isNotEmpty()) {
                        photos += "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
                    }
                }
            }
            IdeaFormDraft(
                category = root.optString("category", "ui").ifBlank { "ui" },
                iface = root.optString("iface")?.trim()?.takeIf { it.isNotBlank() },
                title = root.optString("title").take(80),
                body = root.optString("body").take(2000),
                photos = photos,
            )
        }.getOrDefault(IdeaFormDraft())
    }

    /**
     * A photo that fails to decode is skipped but keeps its index, so names can have gaps, e.g.
     * photo_0.jpg and photo_2.jpg.
     */
    fun save(context: Context, draft: IdeaFormDraft) {
        if (!draft.hasContent) {
            clear(context)
            return
        }
        val dir = dir(context).apply { mkdirs() }
        val names = mutableListOf<String>()
        draft.photos.take(MAX_PHOTOS).forEachIndexed { i, dataUrl ->
            val bytes = decodeDataUrl(dataUrl) ?: return@forEachIndexed
            val name = "photo_$i.jpg"
            File(dir, name).writeBytes(bytes)
            names += name
        }
        // Удаляем устаревшие фото (если стало меньше), чтобы папка не пухла.
        dir.listFiles()?.forEach { f ->
            if (f.name.startsWith("photo_") && names.none { it == f.name }) f.delete()
        }
        // The photos array lists only the files written in this call, and load trusts it rather
        // than the folder listing.
        val meta = JSONObject().put("category", draft.category)
            .put("iface", draft.iface ?: "")
            .put("title", draft.title.take(80))
            .put("body", draft.body.take(2000))
            .put("photos", JSONArray(names))
        File(dir, META).writeText(meta.toString())
    }

    fun clear(context: Context) {
        val dir = dir(context)
        if (!dir.exists()) return
        dir.listFiles()?.forEach { it.delete() }
        dir.delete()
    }

    private fun dir(context: Context): File =
        File(context.applicationContext.filesDir, DIR)

    /**
     * Accepts a data URL, using everything after its first comma, or raw base64; returns null for
     * empty input, a data URL without a comma, invalid base64 or zero decoded bytes.
     */
    private fun decodeDataUrl(dataUrl: String): ByteArray? {
        val value = dataUrl.trim()
        if (value.isEmpty()) return null
        val base64 = if (value.startsWith("data:", ignoreCase = true)) {
            val comma = value.indexOf(',')
            if (comma < 0) return null
            value.substring(comma + 1)
        } else {
            value
        }
        return runCatching { Base64.decode(base64, Base64.DEFAULT) }.getOrNull()
            ?.takeIf { it.isNotEmpty() }
    }
}
