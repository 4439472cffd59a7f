package ru.privelor.app.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * The app's settings and session, kept in the "aura" SharedPreferences that MessengerCache,
 * EmojiRecentStore and FcmRegistrar share.
 */
class AuraPrefs(context: Context) {
    val appContext: Context = context.applicationContext ?: context
    private val sp: SharedPreferences = appContext.getSharedPreferences("aura", Context.MODE_PRIVATE)

    /** Made once on first use and kept, so the server sees one device across launches. */
    var deviceId: String
        get() = sp.getString("device_id", null) ?: UUID.randomUUID().toString().also { deviceId = it }
        set(value) = sp.edit().putString("device_id", value).apply()

    var nick: String?
        get() = sp.getString("nick", null)
        set(value) = putString("nick", value)
    var email: String?
        get() = sp.getString("email", null)
        set(value) = putString("email", value)
    var avatarUri: String?
        get() = sp.getString("avatar_uri", null)
        set(value) = putString("avatar_uri", value)
    var bannerColor: String?
        get() = sp.getString("banner_color", null)
        set(value) = putString("banner_color", value)
    var preferredInterface: String?
        get() = sp.getString("preferred_interface", null)
        set(value) = putString("preferred_interface", value)
    var inviteAuthToken: String?
        get() = sp.getString("invite_auth_token", null)
        set(value) = putString("invite_auth_token", value)
    var pendingAccountInviteToken: String?
        get() = sp.getString("pending_account_invite", null)
        set(value) = putString("pending_account_invite", value)
    var isRegistered: Boolean
        get() = sp.getBoolean("registered", false)
        set(value) = sp.edit().putBoolean("registered", value).apply()

    /** A session needs a finished registration and a nick to join with. */
    val hasSession: Boolean get() = isRegistered && !nick.isNullOrBlank()

    /** The device id stays, so signing in again is the same device. */
    fun clearSession() {
        sp.edit()
            .remove("nick").remove("email").remove("avatar_uri").remove("banner_color")
            .remove("preferred_interface").remove("invite_auth_token").remove("registered")
            .apply()
    }

    var notifyEnabled: Boolean
        get() = sp.getBoolean("notify_enabled", true)
        set(value) = sp.edit().putBoolean("notify_enabled", value).apply()
    var notifySound: Boolean
        get() = sp.getBoolean("notify_sound", true)
        set(value) = sp.edit().putBoolean("notify_sound", value).apply()
    var notifyVibrate: Boolean
        get() = sp.getBoolean("notify_vibrate", true)
        set(value) = sp.edit().putBoolean("notify_vibrate", value).apply()
    var notifyPreview: Boolean
        get() = sp.getBoolean("notify_preview", true)
        set(value) = sp.edit().putBoolean("notify_preview", value).apply()
    var statusDnd: Boolean
        get() = sp.getBoolean("status_dnd", false)
        set(value) = sp.edit().putBoolean("status_dnd", value).apply()

    fun isChatNotifyMuted(channelId: String): Boolean =
        channelId in sp.getStringSet("muted_chats", emptySet()).orEmpty()

    fun setChatNotifyMuted(channelIds: Collection<String>, muted: Boolean) {
        val current = sp.getStringSet("muted_chats", emptySet()).orEmpty().toMutableSet()
        if (muted) current.addAll(channelIds) else current.removeAll(channelIds.toSet())
        sp.edit().putStringSet("muted_chats", current).apply()
    }

    /** Read time of a chat as the push handler learnt it, so an older push shows nothing. */
    fun chatReadAt(channelId: String): Long = sp.getLong("chat_read_at_$channelId", 0L)

    fun markChatReadAt(channelId: String, readAt: Long) {
        if (readAt > chatReadAt(channelId)) sp.edit().putLong("chat_read_at_$channelId", readAt).apply()
    }

    val pendingOpenChannelId: String? get() = sp.getString("pending_open_channel", null)

    fun setPendingOpenChannelId(channelId: String?) = putString("pending_open_channel", channelId)

    var interfaceEffectsEnabled: Boolean
        get() = sp.getBoolean("interface_effects", true)
        set(value) = sp.edit().putBoolean("interface_effects", value).apply()

    var voiceMicVolume: Float
        get() = sp.getFloat("voice_mic_volume", 1f)
        set(value) = sp.edit().putFloat("voice_mic_volume", value).apply()
    var voiceOutVolume: Float
        get() = sp.getFloat("voice_out_volume", 1f)
        set(value) = sp.edit().putFloat("voice_out_volume", value).apply()
    var voiceDeafen: Boolean
        get() = sp.getBoolean("voice_deafen", false)
        set(value) = sp.edit().putBoolean("voice_deafen", value).apply()

    var updateSnoozeUntilMs: Long
        get() = sp.getLong("update_snooze_until", 0L)
        set(value) = sp.edit().putLong("update_snooze_until", value).apply()
    var updateSnoozeVersionCode: Int
        get() = sp.getInt("update_snooze_version", 0)
        set(value) = sp.edit().putInt("update_snooze_version", value).apply()

    /** Snoozes one versionCode for [hours]; a newer version offers again at once. */
    fun snoozeAppUpdate(versionCode: Int, hours: Double) {
        updateSnoozeVersionCode = versionCode
        updateSnoozeUntilMs = System.currentTimeMillis() + (hours * 3_600_000L).toLong()
    }

    fun isAppUpdateSnoozed(versionCode: Int): Boolean =
        updateSnoozeVersionCode == versionCode && System.currentTimeMillis() < updateSnoozeUntilMs

    var whatsNewSeenVersion: String?
        get() = sp.getString("whats_new_seen", null)
        set(value) = putString("whats_new_seen", value)
    var whatsNewNoticeSeen: String?
        get() = sp.getString("whats_new_notice_seen", null)
        set(value) = putString("whats_new_notice_seen", value)
    var whatsNewSplashEnabled: Boolean
        get() = sp.getBoolean("whats_new_splash", true)
        set(value) = sp.edit().putBoolean("whats_new_splash", value).apply()

    private fun putString(key: String, value: String?) {
        if (value == null) sp.edit().remove(key).apply() else sp.edit().putString(key, value).apply()
    }

    /** The last settled keyboard height in px (0 before one was seen), kept for the caption field. */
    val keyboardHeightPx: Int get() = sp.getInt("keyboard_height_px", 0)

    fun setKeyboardHeightPx(px: Int) = sp.edit().putInt("keyboard_height_px", px).apply()
}
