/*
 * Keeps a most-recent-first list of at most 42 used emojis as a JSON array in the "aura" shared
 * preferences. save reads the current list through load, puts the new emoji first, drops its older
 * copy, trims and writes objects with "e" and "n" keys. Stored data that cannot be parsed loads as
 * an empty list.
 */
package ru.privelor.app.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object EmojiRecentStore {
    private const val KEY = "aura_emoji_recent"
    private const val MAX = 42

    fun load(prefs: AuraPrefs): List<AuraEmojiItem> {
        val raw = prefs.appContext
            .getSharedPreferences("aura", Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyList()
        // A parse error yields an empty list, and the next save overwrites the stored value.
        return runCatching {
            val arr = JSONArray(raw)
            val result = ArrayList<AuraEmojiItem>(minOf(arr.length(), MAX))
            for (i in 0 until arr.length()) {
                // Entries are either plain emoji strings or {"e": emoji, "n": name} objects
                when (val v = arr.opt(i)) {
                    is String -> if (v.isNotBlank()) result.add(AuraEmojiItem(v))
                    is JSONObject -> {
                        val e = v.optString("e")
                        if (e.isNotBlank()) result.add(AuraEmojiItem(e, v.optString("n")))
                    }
                }
                if (result.size >= MAX) break
            }
            result
        }.getOrDefault(emptyList())
    }

    fun save(prefs: AuraPrefs, emoji: AuraEmojiItem) {
        if (emoji.emoji.isBlank()) return
        val next = ArrayList<AuraEmojiItem>()
        next.add(emoji)
        for (item in load(prefs)) {
            // Duplicates are matched by emoji string alone, so the newer name replaces the stored
            // one.
            if (item.emoji != emoji.emoji) next.add(item)
        }
        val trimmed = next.take(MAX)
        val arr = JSONArray()
        trimmed.forEach { arr.put(JSONObject().put("e", it.emoji).put("n", it.name)) }
        prefs.appContext.getSharedPreferences("aura", Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, arr.toString())
            .apply()
    }
}
