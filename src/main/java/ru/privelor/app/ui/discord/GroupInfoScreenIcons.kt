/*
 * Provides the group info screen's header icons as composable lambdas. The three back slots each
 * draw an identical ChatBackIcon tinted DiscordColors.Text, yet each is a separate instance.
 * editGroupIcon draws GroupSettingsGearIcon in the same tint.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by GroupInfoScreen.kt.
 */
@Suppress("ktlint:standard:max-line-length")
internal object GroupInfoScreenIcons {
    internal val backIcon: @Composable () -> Unit = {
        ChatBackIcon(DiscordColors.Text)
    }

    internal val editGroupIcon: @Composable () -> Unit = {
        GroupSettingsGearIcon(DiscordColors.Text)
    }

    internal val editingBackIcon: @Composable () -> Unit = {
        ChatBackIcon(DiscordColors.Text)
    }

    internal val invitingBackIcon: @Composable () -> Unit = {
        ChatBackIcon(DiscordColors.Text)
    }
}
