/*
 * Loads the bundled aura_emoji.json asset of emoji categories once, then serves categories, a
 * deduplicated flat list of every emoji, and query filtering. Loading uses double-checked locking
 * on volatile fields, so ensureLoaded can race safely from several threads. Until ensureLoaded has
 * completed, categories(), all() and emojisForCategory return empty lists. The "recent" category
 * is never read from the asset; its contents come from the caller.
 */
package ru.privelor.app.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object EmojiCatalog {
    @Volatile
    private var categories: List<AuraEmojiCategory> = emptyList()

    @Volatile
    private var allEmojis: List<AuraEmojiItem> = emptyList()

    val isLoaded: Boolean
        get() = categories.isNotEmpty()

    fun ensureLoaded(context: Context) {
        if (categories.isNotEmpty()) return
        synchronized(this) {
            if (categories.isNotEmpty()) return
            val text = context.applicationContext.assets.open("aura_emoji.json")
                .bufferedReader()
                .use { it.readText() }
            val root = JSONObject(text)
            // A missing "categories" array leaves categories empty, so each later ensureLoaded
            // call reads and parses the asset again.
            val array = root.optJSONArray("categories") ?: JSONArray()
            val cats = ArrayList<AuraEmojiCategory>(array.length())
            // 1600 is only the starting capacity; the list grows past it if needed.
            val flat = ArrayList<AuraEmojiItem>(1600)
            val seen = HashSet<String>()
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val id = obj.optString("id")
                // A category without an id is dropped, since lookups match by id.
                if (id.isBlank()) continue
                val dynamic = obj.optBoolean("dynamic", false)
                val emojisRaw = obj.optJSONArray("emojis")
                val list = ArrayList<AuraEmojiItem>()
                // A dynamic category is kept with an empty list even if the JSON gives it emojis.
                if (!dynamic && emojisRaw != null) {
                    for (j in 0 until emojisRaw.length()) {
                        val entry = emojisRaw.optJSONObject(j) ?: continue
                        val emoji = entry.optString("e")
                        if (emoji.isBlank()) continue
                        val name = entry.optString("n")
                        val item = AuraEmojiItem(emoji = emoji, name = name)
                        list.add(item)
                        // An emoji listed in two categories stays in both, but only its first
                        // occurrence goes into the flat list.
                        if (seen.add(emoji)) {
                            flat.add(item)
                        }
                    }
                }
                cats.add(
                    AuraEmojiCategory(
                        id = id,
                        name = obj.optString("name").ifBlank { id },
                        icon = obj.optString("icon").ifBlank { "•" },
                        dynamic = dynamic,
                        emojis = list,
                    )
                )
            }
            // allEmojis is written before categories because readers test categories to decide the
            // catalog is loaded, so that test also guarantees the flat list is visible.
            allEmojis = flat
            categories = cats
        }
    }

    fun categories(): List<AuraEmojiCategory> = categories

    fun all(): List<AuraEmojiItem> = allEmojis

    fun emojisForCategory(categoryId: String, recent: List<AuraEmojiItem>): List<AuraEmojiItem> {
        if (categoryId == "recent") return recent
        val cat = categories.firstOrNull { it.id == categoryId } ?: return emptyList()
        return cat.emojis.orEmpty()
    }

    fun filter(list: List<AuraEmojiItem>, query: String): List<AuraEmojiItem> {
        // For example, " :Smile: " becomes "smile", which then matches names case-insensitively or
        // emoji strings by substring.
        val q = query.trim().lowercase().trim(':')
        if (q.isEmpty()) return list
        return list.filter { item ->
            item.name.lowercase().contains(q) || item.emoji.contains(q)
        }
    }
}
