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
internal object UserSettingsScreenComposableSingletons {
    /**
     * The first set (`lambda-1` to `lambda-9`) draws 22.dp icons in DiscordColors.TextMuted. Later
     * entries use 18.dp icons with their own tint, and the close icons use 16.dp.
     */
    internal val `lambda-1`: @Composable () -> Unit = {
        SettingsAppearanceIcon(
            tint = DiscordColors.TextMuted,
            modifier = Modifier.size(22.dp)
        )
    }

    internal val `lambda-2`: @Composable () -> Unit = {
        SettingsBellIcon(
            tint = DiscordColors.TextMuted,
            modifier = Modifier.size(22.dp)
        )
    }

    internal val `lambda-3`: @Composable () -> Unit = {
        SettingsMonitorIcon(
            tint = DiscordColors.TextMuted,
            modifier = Modifier.size(22.dp)
        )
    }

    internal val `lambda-4`: @Composable () -> Unit = {
        SettingsBoltIcon(
            tint = DiscordColors.TextMuted,
            modifier = Modifier.size(22.dp)
        )
    }

    internal val `lambda-5`: @Composable () -> Unit = {
        SettingsMicIcon(
            tint = DiscordColors.TextMuted,
            modifier = Modifier.size(22.dp)
        )
    }

    internal val `lambda-6`: @Composable () -> Unit = {
        SettingsStorageIcon(
            tint = DiscordColors.TextMuted,
            modifier = Modifier.size(22.dp)
        )
    }

    internal val `lambda-7`: @Composable () -> Unit = {
        SettingsInfoIcon(
            tint = DiscordColors.TextMuted,
            modifier = Modifier.size(22.dp)
        )
    }

    internal val `lambda-8`: @Composable () -> Unit = {
        SettingsIdeaIcon(
            tint = DiscordColors.TextMuted,
            modifier = Modifier.size(22.dp)
        )
    }

    /**
     * This draws the same as `lambda-7` but is a separate instance, so changing one leaves the
     * other as it is.
     */
    internal val `lambda-9`: @Composable () -> Unit = {
        SettingsInfoIcon(
            tint = DiscordColors.TextMuted,
            modifier = Modifier.size(22.dp)
        )
    }

    /**
     * Color(Long) reads the value as packed ARGB. Each entry has its own copy of its tint, so
     * 4283983346L here also appears in `lambda-16`, `-19`, `-22` and `-25`, and each must be
     * changed separately.
     */
    internal val `lambda-10`: @Composable () -> Unit = {
        SettingsPersonIcon(
            tint = Color(4283983346L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val `lambda-11`: @Composable () -> Unit = {
        SettingsInfoIcon(
            tint = Color(4288382207L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val `lambda-12`: @Composable () -> Unit = {
        SettingsMonitorIcon(
            tint = Color(4278233340L),
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * At 16.dp this is smaller than the 18.dp icons. It is tinted Danger rather than a fixed
     * color.
     */
    internal val `lambda-13`: @Composable () -> Unit = {
        SettingsCloseIcon(
            tint = DiscordColors.Danger,
            modifier = Modifier.size(16.dp)
        )
    }

    internal val `lambda-14`: @Composable () -> Unit = {
        SettingsPersonIcon(
            tint = Color(4293608862L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val `lambda-15`: @Composable () -> Unit = {
        SettingsAppearanceIcon(
            tint = Color(4283953799L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val `lambda-16`: @Composable () -> Unit = {
        SettingsMonitorIcon(
            tint = Color(4283983346L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val `lambda-17`: @Composable () -> Unit = {
        SettingsPersonIcon(
            tint = Color(4278233340L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val `lambda-18`: @Composable () -> Unit = {
        SettingsBellIcon(
            tint = Color(4294616602L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val `lambda-19`: @Composable () -> Unit = {
        SettingsBoltIcon(
            tint = Color(4283983346L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val `lambda-20`: @Composable () -> Unit = {
        SettingsMicIcon(
            tint = Color(4280526169L),
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * `lambda-20` is read only when this lambda runs, not when the object is built, so it is
     * already set even though it is declared just above.
     */
    internal val `lambda-21`: @Composable () -> Unit = {
        SettingsCardHead(
            title = "Аудио на телефоне",
            subtitle = "Aura использует активное устройство Android",
            tint = Color(4280526169L),
            icon = `lambda-20`
        )
        Text(
            text = "Динамик, гарнитура или Bluetooth переключаются системой. Общую громкость во время звонка можно менять кнопками телефона.",
            color = DiscordColors.TextMuted,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
    }

    internal val `lambda-22`: @Composable () -> Unit = {
        SettingsBoltIcon(
            tint = Color(4283983346L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val `lambda-23`: @Composable () -> Unit = {
        SettingsCloseIcon(
            tint = DiscordColors.Danger,
            modifier = Modifier.size(16.dp)
        )
    }

    /**
     * This uses the same mic icon as `lambda-20`, but with the Danger tint instead of a fixed
     * color.
     */
    internal val `lambda-24`: @Composable () -> Unit = {
        SettingsMicIcon(
            tint = DiscordColors.Danger,
            modifier = Modifier.size(18.dp)
        )
    }

    internal val `lambda-25`: @Composable () -> Unit = {
        SettingsBoltIcon(
            tint = Color(4283983346L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val `lambda-26`: @Composable () -> Unit = {
        SettingsAppearanceIcon(
            tint = Color(4293608862L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val `lambda-27`: @Composable () -> Unit = {
        SettingsInfoIcon(
            tint = Color(4278233340L),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val `lambda-28`: @Composable () -> Unit = {
        SettingsBellIcon(
            tint = Color(4294616602L),
            modifier = Modifier.size(18.dp)
        )
    }
}
