package ru.privelor.app.ui.discord

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each val is built once when the object is first used, so callers get the same lambda instance on
 * every recomposition instead of a new one.
 */
internal object UserSettingsIcons {
    /**
     * The first set (`appearanceRowIcon` to `whatsNewRowIcon`) draws 22.dp icons in
     * DiscordColors.TextMuted. Later entries use 18.dp icons with their own tint, and the close
     * icon uses 16.dp.
     */
    internal val appearanceRowIcon: @Composable () -> Unit = {
        SettingsAppearanceIcon(
            tint = DiscordColors.TextMuted,
            modifier = Modifier.size(22.dp)
        )
    }

    internal val notificationsRowIcon: @Composable () -> Unit = {
        SettingsBellIcon(
            tint = DiscordColors.TextMuted,
            modifier = Modifier.size(22.dp)
        )
    }

    internal val interfaceRowIcon: @Composable () -> Unit = {
        SettingsMonitorIcon(
            tint = DiscordColors.TextMuted,
            modifier = Modifier.size(22.dp)
        )
    }

    internal val animationsRowIcon: @Composable () -> Unit = {
        SettingsBoltIcon(
            tint = DiscordColors.TextMuted,
            modifier = Modifier.size(22.dp)
        )
    }

    internal val voiceRowIcon: @Composable () -> Unit = {
        SettingsMicIcon(
            tint = DiscordColors.TextMuted,
            modifier = Modifier.size(22.dp)
        )
    }

    internal val storageRowIcon: @Composable () -> Unit = {
        SettingsStorageIcon(
            tint = DiscordColors.TextMuted,
            modifier = Modifier.size(22.dp)
        )
    }

    internal val aboutRowIcon: @Composable () -> Unit = {
        SettingsInfoIcon(
            tint = DiscordColors.TextMuted,
            modifier = Modifier.size(22.dp)
        )
    }

    internal val ideaRowIcon: @Composable () -> Unit = {
        SettingsIdeaIcon(
            tint = DiscordColors.TextMuted,
            modifier = Modifier.size(22.dp)
        )
    }

    /**
     * This draws the same as `aboutRowIcon` but is a separate instance, so changing one leaves the
     * other as it is.
     */
    internal val whatsNewRowIcon: @Composable () -> Unit = {
        SettingsInfoIcon(
            tint = DiscordColors.TextMuted,
            modifier = Modifier.size(22.dp)
        )
    }

    /**
     * Color(Long) reads the value as packed ARGB. Each entry has its own copy of its tint, so
     * 4283983346L here also appears in `blurpleMonitorIcon`, `effectsCardIcon`, `storageCardIcon`
     * and `ideaCardIcon`, and each must be changed separately.
     */
    internal val profileIcon: @Composable () -> Unit = {
        SettingsPersonIcon(
            tint = Color(4283983346L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val whatsNewCardIcon: @Composable () -> Unit = {
        SettingsInfoIcon(
            tint = Color(4288382207L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val lookCardIcon: @Composable () -> Unit = {
        SettingsMonitorIcon(
            tint = Color(4278233340L),
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * At 16.dp this is smaller than the 18.dp icons. It is tinted Danger rather than a fixed
     * color.
     */
    internal val closeIcon: @Composable () -> Unit = {
        SettingsCloseIcon(
            tint = DiscordColors.Danger,
            modifier = Modifier.size(16.dp)
        )
    }

    internal val inviteCardIcon: @Composable () -> Unit = {
        SettingsPersonIcon(
            tint = Color(4293608862L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val avatarCardIcon: @Composable () -> Unit = {
        SettingsAppearanceIcon(
            tint = Color(4283953799L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val blurpleMonitorIcon: @Composable () -> Unit = {
        SettingsMonitorIcon(
            tint = Color(4283983346L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val bluePersonIcon: @Composable () -> Unit = {
        SettingsPersonIcon(
            tint = Color(4278233340L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val notificationsCardIcon: @Composable () -> Unit = {
        SettingsBellIcon(
            tint = Color(4294616602L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val effectsCardIcon: @Composable () -> Unit = {
        SettingsBoltIcon(
            tint = Color(4283983346L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val volumeCardIcon: @Composable () -> Unit = {
        SettingsMicIcon(
            tint = Color(4280526169L),
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * `volumeCardIcon` is read only when this lambda runs, not when the object is built, so it is
     * already set even though it is declared just above.
     */
    internal val phoneAudioCard: @Composable () -> Unit = {
        SettingsCardHead(
            title = "Аудио на телефоне",
            subtitle = "Aura использует активное устройство Android",
            tint = Color(4280526169L),
            icon = volumeCardIcon
        )
        Text(
            text = "Динамик, гарнитура или Bluetooth переключаются системой. Общую громкость во время звонка можно менять кнопками телефона.",
            color = DiscordColors.TextMuted,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
    }

    internal val storageCardIcon: @Composable () -> Unit = {
        SettingsBoltIcon(
            tint = Color(4283983346L),
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * This uses the same mic icon as `volumeCardIcon`, but with the Danger tint instead of a fixed
     * color.
     */
    internal val dangerMicIcon: @Composable () -> Unit = {
        SettingsMicIcon(
            tint = DiscordColors.Danger,
            modifier = Modifier.size(18.dp)
        )
    }

    internal val ideaCardIcon: @Composable () -> Unit = {
        SettingsBoltIcon(
            tint = Color(4283983346L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val pinkAppearanceIcon: @Composable () -> Unit = {
        SettingsAppearanceIcon(
            tint = Color(4293608862L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val aboutCardIcon: @Composable () -> Unit = {
        SettingsInfoIcon(
            tint = Color(4278233340L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val chatsCardIcon: @Composable () -> Unit = {
        SettingsBellIcon(
            tint = Color(4294616602L),
            modifier = Modifier.size(18.dp)
        )
    }
}
