/*
 * Keeps an in-memory LRU map of link previews keyed by string, filled once from a JSON array on
 * disk and rewritten whole after changes. Both get and set call ensureLoaded first, so the file is
 * parsed before any map access, and all map access goes through lock. set only schedules a save
 * when the stored value differs, and scheduleSave folds a burst of changes into one background
 * write.
 */
package ru.privelor.app.ui.links

import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject
import ru.privelor.app.AuraApplication

/**
 * Постоянный кэш превью ссылок: JSON-файл в filesDir.
 *
 * Файл читается лениво при первом обращении; запись идёт в фоновом потоке
 * с задержкой ~1.5с и только при фактическом изменении записи.
 */
internal object LinkPreviewStore {
    private const val FILE_NAME = "link_previews.json"
    private const val MAX_ENTRIES = 400

    @Volatile private var loaded = false
    private val lock = Any()

    /** LinkedHashMap с access-order: на get() элемент двигается в конец,
     *  при переполнении вытесняется самый давно запрошенный. */
    private val entries = LinkedHashMap<String, AuraLinkPreview>(64, 0.75f, true)
    private val saveScheduled = AtomicBoolean(false)

    /**
     * Returns null if the application instance or its filesDir can't be obtained, so loading and
     * saving both quietly do nothing.
     */
    private fun file(): File? = try {
        File(AuraApplication.getInstance().filesDir, FILE_NAME)
    } catch (_: Throwable) {
        null
    }

    /**
     * The volatile flag lets later calls skip the lock. loaded is set even when parsing throws, so
     * a corrupt file leaves whatever entries were read before the error and is not read again.
     */
    fun ensureLoaded() {
        if (loaded) return
        synchronized(lock) {
            if (loaded) return
            try {
                val f = file()
                if (f != null && f.isFile) {
                    val arr = JSONArray(f.readText())
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        val key = o.optString("key")
                        if (key.isBlank()) continue
                        // Blank optional fields become null, matching the save side, which writes
                        // null as an empty string. A blank url falls back to the key.
                        entries[key] = AuraLinkPreview(
                            url = o.optString("url").ifBlank { key },
                            host = o.optString("host"),
                            title = o.optString("title").takeIf { it.isNotBlank() },
                            description = o.optString("description").takeIf { it.isNotBlank() },
                            imageUrl = o.optString("imageUrl").takeIf { it.isNotBlank() },
                            faviconUrl = o.optString("faviconUrl").takeIf { it.isNotBlank() },
                        )
                    }
                }
            } catch (_: Throwable) {
            }
            loaded = true
        }
    }

    fun get(key: String): AuraLinkPreview? {
        ensureLoaded()
        return synchronized(lock) { entries[key] }
    }

    fun set(key: String, value: AuraLinkPreview) {
        ensureLoaded()
        val changed = synchronized(lock) {
            // This lookup also moves the key to the end in access order. Data class equality
            // compares all six fields, so storing an identical preview triggers no write.
            if (entries[key] == value) return@synchronized false
            entries[key] = value
            // Сверх лимита вытесняются самые давно запрошенные записи.
            while (entries.size > MAX_ENTRIES) {
                // In access-order mode the first key is the one least recently read or written.
                val eldest = entries.keys.firstOrNull() ?: break
                entries.remove(eldest)
            }
            true
        }
        if (changed) scheduleSave()
    }

    private fun scheduleSave() {
        // Only one save thread waits at a time, and changes made during its sleep are still
        // written because the snapshot is taken after the delay.
        if (!saveScheduled.compareAndSet(false, true)) return
        val th = Thread {
            try {
                Thread.sleep(1500)
            } catch (_: Throwable) {
            }
            // The flag is cleared before the snapshot, so a change after this point schedules
            // another save instead of being lost.
            saveScheduled.set(false)
            val snapshot = synchronized(lock) { entries.entries.map { it.key to it.value } }
            try {
                val arr = JSONArray()
                snapshot.forEach { (key, p) ->
                    arr.put(
                        JSONObject()
                            .put("key", key)
                            .put("url", p.url)
                            .put("host", p.host)
                            .put("title", p.title ?: "")
                            .put("description", p.description ?: "")
                            .put("imageUrl", p.imageUrl ?: "")
                            .put("faviconUrl", p.faviconUrl ?: ""),
                    )
                }
                val f = file() ?: return@Thread
                // Сначала во временный файл, потом переименовать, чтобы не
                // оставить недописанный JSON.
                val tmp = File(f.parentFile, FILE_NAME + ".tmp")
                tmp.writeText(arr.toString())
                if (!tmp.renameTo(f)) {
                    f.delete()
                    tmp.renameTo(f)
                }
            } catch (_: Throwable) {
            }
        }
        th.isDaemon = true
        th.start()
    }
}
