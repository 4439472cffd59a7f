package ru.privelor.app.data

import android.content.Context
import java.io.File

/**
 * What the app keeps on this device that can be measured and freed from the storage settings:
 * everything in cacheDir (media, avatars, voice and video notes, shares, update files) and the
 * message cache in the "aura" SharedPreferences. The session and settings are never touched.
 */
object AuraCacheCleaner {
    data class Breakdown(
        val mediaBytes: Long,
        val avatarBytes: Long,
        val voiceBytes: Long,
        val messagesBytes: Long,
        val otherBytes: Long,
    ) {
        val totalBytes: Long get() = mediaBytes + avatarBytes + voiceBytes + messagesBytes + otherBytes
    }

    data class Cleared(val freedBytes: Long, val after: Breakdown)

    private val avatarDirs = setOf("avatars")
    private val voiceDirs = setOf("voice", "video_notes")
    private val otherDirs = setOf("shares", "updates")

    fun measure(context: Context, prefs: AuraPrefs): Breakdown {
        var media = 0L
        var avatars = 0L
        var voice = 0L
        var other = 0L
        context.cacheDir.listFiles()?.forEach { f ->
            val size = sizeOf(f)
            when (f.name) {
                in avatarDirs -> avatars += size
                in voiceDirs -> voice += size
                in otherDirs -> other += size
                else -> media += size
            }
        }
        return Breakdown(media, avatars, voice, MessengerCache.messagesStorageBytes(prefs), other)
    }

    fun clear(context: Context, prefs: AuraPrefs): Cleared {
        val before = measure(context, prefs)
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        MessengerCache.clearMessagesCache(prefs)
        val after = measure(context, prefs)
        return Cleared((before.totalBytes - after.totalBytes).coerceAtLeast(0L), after)
    }

    /** "0 Б", "12 КБ", "3,4 МБ", "1,2 ГБ". */
    fun formatSize(bytes: Long): String = when {
        bytes < 1024L -> "$bytes Б"
        bytes < 1024L * 1024 -> "${bytes / 1024} КБ"
        bytes < 1024L * 1024 * 1024 -> String.format("%.1f МБ", bytes / (1024.0 * 1024)).replace('.', ',')
        else -> String.format("%.1f ГБ", bytes / (1024.0 * 1024 * 1024)).replace('.', ',')
    }

    private fun sizeOf(f: File): Long = if (f.isDirectory) f.listFiles()?.sumOf { sizeOf(it) } ?: 0L else f.length()
}
