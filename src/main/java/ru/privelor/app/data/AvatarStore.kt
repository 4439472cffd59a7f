package ru.privelor.app.data

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

/**
 * Offline-first store for profile avatars.
 *
 * Rule: if we have a real http(s):// URL — use it; otherwise serve a LOCAL file written from the
 * avatar's data URL.
 * Files live in cacheDir/avatars/{userId}.{jpg|png|webp}.
 */
object AvatarStore {
    private const val TAG = "AuraAvatar"
    private val files = ConcurrentHashMap<String, String>() // userId -> absolute path

    fun isLocalCachePath(path: String?): Boolean {
        if (path.isNullOrBlank()) return false
        if (path.startsWith("http://", ignoreCase = true) ||
            path.startsWith("https://", ignoreCase = true) ||
            path.startsWith("data:", ignoreCase = true)) return false
        // Remote and data URLs are rejected first, so a URL that happens to contain
        // "/cache/avatars/" is never treated as a local file. Both separator styles are matched.
        return path.contains("/cache/avatars/") ||
            path.contains("\\cache\\avatars\\") ||
            (path.startsWith("/data/") && path.contains("/avatars/"))
    }

    private fun localFileExists(path: String): Boolean {
        val file = when {
            // A malformed file: URI yields null and counts as missing rather than throwing.
            path.startsWith("file:", ignoreCase = true) ->
                runCatching { File(URI(path)) }.getOrNull()
            else -> File(path)
        }
        return file != null && file.isFile && file.length() > 0L
    }

    fun remember(context: Context, user: AuraUser) {
        val du = user.avatarDataUrl?.takeIf { it.startsWith("data:", true) } ?: return
        runCatching {
            val b64 = du.substringAfter("base64,", "")
            // This return leaves remember entirely, because the runCatching lambda is inline. Data
            // URLs without a "base64," payload are ignored.
            if (b64.isBlank()) return
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            if (bytes.isEmpty()) return
            val dir = File(context.cacheDir, "avatars").apply { mkdirs() }
            val ext = when {
                du.contains("image/png", true) -> "png"
                du.contains("image/webp", true) -> "webp"
                else -> "jpg"
            }
            // wipe previous versions for this user
            listOf("jpg", "png", "webp").forEach { e -> if (e != ext) File(dir, "${user.id}.$e").delete() }
            // Other extensions were deleted just above, so at most one file per user exists after
            // a successful write.
            val file = File(dir, "${user.id}.$ext")
            file.writeBytes(bytes)
            files[user.id] = file.absolutePath
            Log.i(TAG, "cached ${user.nick} ${bytes.size}b -> ${file.name}")
        }.onFailure { Log.w(TAG, "cache fail ${user.nick}: ${it.message}") }
    }

    fun rememberAll(context: Context, users: Iterable<AuraUser>) {
        for (u in users) remember(context, u)
    }

    /** Best URL to render: remote http(s) first, then local cached file, then the fallback value. */
    fun displayUrl(context: Context, userId: String?, fallback: String?): String? {
        // a real remote URL wins
        if (fallback != null && (fallback.startsWith("http://", true) || fallback.startsWith("https://", true))) return fallback
        val id = userId
        if (!id.isNullOrBlank()) {
            files[id]?.let {
                if (localFileExists(it)) return it
                // Drop the stale entry so the directory scan below can pick up a file with another
                // extension.
                files.remove(id)
            }
            val dir = File(context.cacheDir, "avatars")
            listOf("jpg", "png", "webp").forEach { e ->
                val f = File(dir, "$id.$e")
                if (f.isFile && f.length() > 0L) {
                    files[id] = f.absolutePath
                    return f.absolutePath
                }
            }
        }
        // last resort: data url / path embedded in user; a missing local cache file yields nothing
        if (!fallback.isNullOrBlank()) {
            // A path into a deleted avatar cache gives null instead of a path that cannot load.
            if (isLocalCachePath(fallback) && !localFileExists(fallback)) return null
            return fallback
        }
        return null
    }

    fun displayUrl(context: Context, user: AuraUser): String? {
        // Rewrites the file on every call while the user carries a data URL.
        remember(context, user)
        return displayUrl(context, user.id, user.resolvedAvatar())
    }

    fun clear(context: Context) {
        files.clear()
        runCatching { File(context.cacheDir, "avatars").takeIf { it.exists() }?.deleteRecursively() }
    }
}
