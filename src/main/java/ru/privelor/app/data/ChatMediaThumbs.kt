/*
 * Keeps a process-wide, thread-safe map from video URLs to poster thumbnails. Each entry is stored
 * under both the given URL and its absoluteMediaUrl form.
 */
package ru.privelor.app.data

import java.util.concurrent.ConcurrentHashMap

object ChatMediaThumbs {
    private val byVideo = ConcurrentHashMap<String, String>()
    fun remember(videoUrl: String, thumb: String) {
        if (videoUrl.isBlank() || thumb.isBlank()) return
        byVideo[videoUrl] = thumb
        absoluteMediaUrl(videoUrl)?.let { byVideo[it] = thumb }
    }
    /**
     * Tries the exact key first, then the absoluteMediaUrl form; returns null when neither
     * matches.
     */
    fun poster(videoUrl: String): String? {
        byVideo[videoUrl]?.let { return it }
        val abs = absoluteMediaUrl(videoUrl) ?: return null
        return byVideo[abs]
    }
}
