/*
 * Keeps a queue of outgoing chat messages that still wait for the network, saved as one JSON array
 * in the app's files directory. Every public call takes one shared lock, loads the list into
 * memory once, changes it, and writes the whole list back to disk. An empty list deletes the file
 * instead. Private converters turn entries into JSON and back. Each entry can also be shown as a
 * placeholder message. Upsert matches entries by clientId, while removal can go by clientId or by
 * localId.
 */
package ru.privelor.app.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class ChatOutbox(context: Context) {
    data class Entry(
        val clientId: String,
        val localId: String,
        val roomId: String,
        val text: String,
        val replyTo: AuraReplyTo?,
        val createdAt: Long,
        val kind: String,
        val uri: String? = null,
        val mime: String = "",
        val name: String = "",
        val voice: Boolean = false,
        val duration: Double = 0.0,
        val waveform: List<Float> = emptyList(),
        val albumId: String? = null,
        val nick: String = "",
        val userId: String = "",
        val avatarUrl: String? = null,
        val round: Boolean = false,
    ) {
        /**
         * Builds the pending message shown in the chat, marked as awaiting network and identified
         * by localId. A blank nick shows as "Вы". Any kind other than "text" starts at upload
         * progress 0.02; text gets null progress.
         */
        fun toMessage(): AuraMessage = AuraMessage(
            id = localId,
            roomId = roomId,
            userId = userId,
            nick = nick.ifBlank { "Вы" },
            avatarUrl = avatarUrl,
            text = text,
            createdAt = createdAt,
            uploadProgress = kind.takeIf { it != "text" }?.let { 0.02f },
            localMediaUri = uri,
            albumId = albumId,
            clientId = clientId,
            awaitingNetwork = true,
            replyTo = replyTo,
            attachment = uri?.takeIf { it.isNotBlank() && kind != "text" }?.let {
                // An attachment is built only for a non-text kind with a non-blank uri. Blank name
                // and mime fall back to "file" and "application/octet-stream", and size is fixed
                // at 0.
                AuraAttachment(
                    url = it,
                    name = name.ifBlank { "file" },
                    mime = mime.ifBlank { "application/octet-stream" },
                    size = 0L,
                    voice = voice,
                    duration = duration,
                    round = round,
                    waveform = waveform,
                )
            },
        )
    }

    private val file = File(context.filesDir, "chat-outbox.json")
    private val lock = Any()
    /**
     * Stays null until the first load, then holds the one list that every later call changes in
     * place.
     */
    private var items: MutableList<Entry>? = null

    /**
     * Returns a copy, so callers can never change the cached list outside the lock.
     */
    fun all(): List<Entry> = synchronized(lock) { load().toList() }

    /**
     * Filters that copy after the lock is released.
     */
    fun forRoom(roomId: String): List<Entry> = all().filter { it.roomId == roomId }

    fun upsert(entry: Entry) {
        synchronized(lock) {
            val list = load()
            // An existing clientId keeps its position in the list; a new one goes at the end.
            val index = list.indexOfFirst { it.clientId == entry.clientId }
            if (index >= 0) list[index] = entry else list.add(entry)
            // Keep only the newest 200 entries.
            if (list.size > 200) repeat(list.size - 200) { list.removeAt(0) }
            items = list
            write(list)
        }
    }

    fun remove(clientId: String) {
        // Blank ids return early and leave the file untouched.
        if (clientId.isBlank()) return
        synchronized(lock) {
            val list = load()
            // The file is rewritten only when at least one entry actually matched.
            if (list.removeAll { it.clientId == clientId }) {
                items = list
                write(list)
            }
        }
    }

    fun removeLocal(localId: String) {
        synchronized(lock) {
            val list = load()
            if (list.removeAll { it.localId == localId }) {
                items = list
                write(list)
            }
        }
    }

    private fun load(): MutableList<Entry> {
        // Once loaded, the disk file is never read again for the life of this object.
        items?.let { return it }
        // A read or parse failure gives an empty list that is cached. The next write then replaces
        // the unreadable file.
        val next = runCatching {
            if (!file.isFile) return@runCatching mutableListOf<Entry>()
            val array = JSONArray(file.readText())
            buildList {
                for (i in 0 until array.length()) {
                    // Elements that are not objects, or that toEntry rejects, are skipped without
                    // failing the whole load.
                    val value = array.optJSONObject(i) ?: continue
                    toEntry(value)?.let(::add)
                }
            }.toMutableList()
        }.getOrElse { mutableListOf() }
        items = next
        return next
    }

    private fun write(list: List<Entry>) {
        // Write errors are swallowed, so the in-memory list can run ahead of the file. The return
        // exits write itself, because runCatching is inline.
        runCatching {
            if (list.isEmpty()) {
                file.delete()
                return
            }
            val array = JSONArray()
            list.forEach { array.put(it.toJson()) }
            file.writeText(array.toString())
        }
    }

    private fun Entry.toJson(): JSONObject {
        val value = JSONObject()
            .put("clientId", clientId)
            .put("localId", localId)
            .put("roomId", roomId)
            .put("text", text)
            .put("createdAt", createdAt)
            .put("kind", kind)
            .put("mime", mime)
            .put("name", name)
            .put("voice", voice)
            .put("duration", duration)
            .put("nick", nick)
            .put("userId", userId)
            .put("round", round)
        // These optional fields are left out when null or blank. toEntry reads a missing field
        // back as null, so a blank value becomes null after a reload.
        if (!uri.isNullOrBlank()) value.put("uri", uri)
        if (!albumId.isNullOrBlank()) value.put("albumId", albumId)
        if (!avatarUrl.isNullOrBlank()) value.put("avatarUrl", avatarUrl)
        if (waveform.isNotEmpty()) {
            // Floats are stored as doubles and narrowed back to floats in toEntry.
            value.put("waveform", JSONArray().apply { waveform.forEach { put(it.toDouble()) } })
        }
        // Null reply fields are written as empty strings, and toEntry turns them back into null.
        replyTo?.let { reply ->
            value.put("reply", JSONObject()
                .put("id", reply.id)
                .put("userId", reply.userId)
                .put("nick", reply.nick)
                .put("text", reply.text)
                .put("avatarUrl", reply.avatarUrl ?: "")
                .put("deleted", reply.deleted)
                .put("hasAttachment", reply.hasAttachment)
                .put("attachmentMime", reply.attachmentMime ?: "")
                .put("attachmentName", reply.attachmentName ?: ""))
        }
        return value
    }

    private fun toEntry(value: JSONObject): Entry? {
        val clientId = value.optString("clientId")
        val localId = value.optString("localId")
        val roomId = value.optString("roomId")
        // An entry lacking any of these three ids is dropped, so stored entries always have them.
        if (clientId.isBlank() || localId.isBlank() || roomId.isBlank()) return null
        val waveformArray = value.optJSONArray("waveform")
        val waveform = waveformArray?.let { array ->
            (0 until array.length()).map { array.optDouble(it).toFloat() }
        }.orEmpty()
        val replyValue = value.optJSONObject("reply")
        // A reply survives only when its id is non-blank; otherwise replyTo is null.
        val reply = replyValue?.optString("id")?.takeIf { it.isNotBlank() }?.let { replyId ->
            AuraReplyTo(
                id = replyId,
                userId = replyValue.optString("userId"),
                nick = replyValue.optString("nick"),
                avatarUrl = replyValue.optString("avatarUrl").takeIf { it.isNotBlank() },
                text = replyValue.optString("text"),
                deleted = replyValue.optBoolean("deleted", false),
                hasAttachment = replyValue.optBoolean("hasAttachment", false),
                attachmentMime = replyValue.optString("attachmentMime").takeIf { it.isNotBlank() },
                attachmentName = replyValue.optString("attachmentName").takeIf { it.isNotBlank() },
            )
        }
        // Missing fields fall back to defaults: createdAt becomes 0, kind becomes "text", and the
        // booleans become false.
        return Entry(
            clientId = clientId,
            localId = localId,
            roomId = roomId,
            text = value.optString("text"),
            replyTo = reply,
            createdAt = value.optLong("createdAt"),
            kind = value.optString("kind").ifBlank { "text" },
            uri = value.optString("uri").takeIf { it.isNotBlank() },
            mime = value.optString("mime"),
            name = value.optString("name"),
            voice = value.optBoolean("voice", false),
            duration = value.optDouble("duration", 0.0),
            waveform = waveform,
            albumId = value.optString("albumId").takeIf { it.isNotBlank() },
            nick = value.optString("nick"),
            userId = value.optString("userId"),
            avatarUrl = value.optString("avatarUrl").takeIf { it.isNotBlank() },
            round = value.optBoolean("round", false),
        )
    }
}
